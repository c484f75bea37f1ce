// Stand-in for the signing library's TElPDFSignature (a signature entry of a PDF document).
package SecureBlackbox.PDF;

import SecureBlackbox.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A new signature of a document: its handler, its time and its widget on a page (0-based index). */
@Setter
public class TElPDFSignature {

    TElPDFAdvancedPublicKeySecurityHandler handler;
    boolean invisible;
    @Getter
    Date signingTime = new Date();
    int page;
    @Getter
    private final TElPDFSignatureWidgetProps widgetProps = new TElPDFSignatureWidgetProps();

    public void setHandler(TElPDFAdvancedPublicKeySecurityHandler handler) {
        SBPDFSecurity.checkInitialized();
        this.handler = handler;
    }
}
