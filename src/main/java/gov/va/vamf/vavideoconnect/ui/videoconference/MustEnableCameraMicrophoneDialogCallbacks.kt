/*
 * Dialog callbacks where the positive action runs onDismiss and the negative keeps the interface
 * default.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

class MustEnableCameraMicrophoneDialogCallbacks(
    private val onDismiss: () -> Unit
) : GenericDialog.Callbacks {
  override fun negativeBehavior() {
    super.negativeBehavior()
  }

  override fun positiveBehavior() {
    onDismiss()
  }
}
