// Stand-in for the signing library's TSBPDFWidgetBackgroundStyle (signature widget backgrounds).
package SecureBlackbox.PDF;

/** Background of a signature widget; pbsCustom draws the widget's background image. */
public enum TSBPDFWidgetBackgroundStyle {
    pbsCustom
}
