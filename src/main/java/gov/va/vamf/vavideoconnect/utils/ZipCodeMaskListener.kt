package gov.va.vamf.vavideoconnect.utils

import com.google.android.material.textfield.TextInputEditText
import com.redmadrobot.inputmask.MaskedTextChangedListener

/**
 * Input mask for ZIP codes: five digits with an optional four-digit extension.
 */
class ZipCodeMaskListener(textInput: TextInputEditText) : MaskedTextChangedListener(
    "[00000]-[0000]",
    false, textInput,
    null, null
)
