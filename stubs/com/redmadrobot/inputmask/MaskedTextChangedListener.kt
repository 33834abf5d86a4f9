// A stand-in for com.redmadrobot.inputmask (input-mask-android), because it's not served: a text
// watcher that formats its field to a mask as the user types. Masks: "[...]" holds input slots
// (0 digit, 9 optional digit, A letter, a optional letter, _ letter or digit, - optional letter or
// digit); characters outside brackets are literals, inserted by the mask. "[00000]-[0000]" turns
// "123456789" into "12345-6789".
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

open class MaskedTextChangedListener(
    format: String,
    private val autocomplete: Boolean,
    private val field: EditText,
    private val listener: TextWatcher?,
    private val valueListener: ValueListener?
) : TextWatcher {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String)
    }

    private class Element(val literal: Char?, val slot: Char?) {
        val optional get() = slot == '9' || slot == 'a' || slot == '-'
        fun accepts(c: Char) = when (slot) {
            '0', '9' -> c.isDigit()
            'A', 'a' -> c.isLetter()
            else -> c.isLetterOrDigit()
        }
    }

    private class Result(val formatted: String, val extracted: String, val filled: Boolean, val caret: Int)

    /**
     * Every character outside square brackets, braces included, becomes a literal that shows in
     * the formatted text but never in the extracted value. input-mask-android instead reads a
     * {...} block as fixed characters that also go into the extracted value.
     */
    private val elements: List<Element> = buildList {
        var inSlots = false
        for (c in format) {
            when {
                c == '[' -> inSlots = true
                c == ']' -> inSlots = false
                inSlots -> add(Element(null, c))
                else -> add(Element(c, null))
            }
        }
    }
    private var editing = false

    private fun apply(text: String, caretIn: Int): Result {
        val formatted = StringBuilder()
        val extracted = StringBuilder()
        var input = 0
        var caret = if (caretIn == 0) 0 else -1
        var lengthAtLastSlot = 0
        var stopAt = elements.size
        for ((index, element) in elements.withIndex()) {
            if (input >= text.length && (!autocomplete || element.slot != null)) {
                stopAt = index
                break
            }
            if (element.literal != null) {
                formatted.append(element.literal)
                if (input < text.length && text[input] == element.literal) {
                    input++
                    if (input == caretIn) caret = formatted.length
                }
                continue
            }
            // skip what this slot can't take
            while (input < text.length && !element.accepts(text[input])) {
                input++
                if (input == caretIn && caret < 0) caret = formatted.length
            }
            if (input >= text.length) {
                stopAt = index
                break
            }
            formatted.append(text[input])
            extracted.append(text[input])
            input++
            if (input == caretIn) caret = formatted.length
            lengthAtLastSlot = formatted.length
        }
        val filled = elements.drop(stopAt).none { it.slot != null && !it.optional }
        val result = if (autocomplete) formatted.toString() else formatted.substring(0, lengthAtLastSlot)
        val at = if (caret < 0 || caretIn >= text.length) result.length else caret.coerceAtMost(result.length)
        return Result(result, extracted.toString(), filled, at)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (!editing) listener?.beforeTextChanged(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!editing) listener?.onTextChanged(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        if (editing || s == null) return
        val text = s.toString()
        val result = apply(text, field.selectionEnd.coerceIn(0, text.length))
        if (result.formatted != text) {
            editing = true
            s.replace(0, s.length, result.formatted)
            editing = false
            if (field.text === s) field.setSelection(result.caret.coerceIn(0, s.length))
        }
        listener?.afterTextChanged(s)
        valueListener?.onTextChanged(result.filled, result.extracted, result.formatted)
    }
}
