// Stand-in for the signing library's TElPDFDocument (a PDF document being signed).
package SecureBlackbox.PDF;

import SecureBlackbox.Base.TElFileStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lombok.Setter;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;

/**
 * A PDF read from a file stream. Signatures added to it are written into the same file when it is closed with
 * saving, each as an incremental update (adbe.pkcs7.detached) with its visible widget.
 */
public class TElPDFDocument {

    /** Gap between an automatically placed widget and the page's lower-right corner. */
    private static final float AUTO_POSITION_MARGIN = 36;

    private TElFileStream stream;
    private byte[] data;
    private PDDocument document;
    @Setter
    private int assemblyOptions;
    @Setter
    private boolean adobe8Compatibility;
    private final List<TElPDFSignature> signatures = new ArrayList<>();

    public TElPDFDocument() {
        SBPDF.checkInitialized();
    }

    public void open(TElFileStream stream) throws IOException {
        data = stream.read(0, stream.getLength());
        document = PDDocument.load(data);
        this.stream = stream;
    }

    public int addSignature() {
        signatures.add(new TElPDFSignature());
        return signatures.size() - 1;
    }

    public TElPDFSignature getSignatureEntry(int index) {
        return signatures.get(index);
    }

    public int getPageInfoCount() {
        return document.getNumberOfPages();
    }

    /** Closes the document; when {@code save} is true, its new signatures are computed and written to the file. */
    public void close(boolean save) throws IOException {
        try {
            if (save && !signatures.isEmpty()) {
                for (TElPDFSignature signature : signatures) {
                    data = sign(data, signature);
                }
                stream.write(data);
            }
        } finally {
            document.close();
            signatures.clear();
        }
    }

    private static byte[] sign(byte[] data, TElPDFSignature signature) throws IOException {
        try (PDDocument pdf = PDDocument.load(data); SignatureOptions options = new SignatureOptions()) {
            final PDSignature dictionary = new PDSignature();
            final String filter = signature.handler.getCustomName();
            dictionary.setFilter(filter != null ? COSName.getPDFName(filter) : PDSignature.FILTER_ADOBE_PPKLITE);
            dictionary.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            final Calendar signDate = Calendar.getInstance();
            signDate.setTime(signature.signingTime);
            dictionary.setSignDate(signDate);
            if (!signature.invisible) {
                options.setVisualSignature(createAppearance(pdf.getPage(signature.page).getMediaBox(),
                        signature.getWidgetProps()));
                options.setPage(signature.page);
            }
            // Only the handler's certificate storage and custom name reach the signature here. Its
            // timestamp client, revocation collection and PAdES type are ignored, so the embedded
            // CMS carries no timestamp or revocation data, whereas the library adds them when they
            // are configured.
            pdf.addSignature(dictionary, content -> signature.handler.sign(content, signature.signingTime), options);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.saveIncremental(out);
            return out.toByteArray();
        }
    }

    /** A one-page template holding the signature field, its widget and the widget's appearance. */
    private static InputStream createAppearance(PDRectangle pageBox, TElPDFSignatureWidgetProps props)
            throws IOException {
        final float x = props.autoPos ? pageBox.getUpperRightX() - props.width - AUTO_POSITION_MARGIN : props.offsetX;
        final float y = props.autoPos ? pageBox.getLowerLeftY() + AUTO_POSITION_MARGIN : props.offsetY;
        try (PDDocument template = new PDDocument()) {
            template.addPage(new PDPage(pageBox));
            final PDAcroForm acroForm = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(acroForm);
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            final PDSignatureField field = new PDSignatureField(acroForm);
            acroForm.getFields().add(field);
            final PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(x, y, props.width, props.height));
            widget.setPrinted(props.print);

            final PDFormXObject form = new PDFormXObject(template);
            form.setResources(new PDResources());
            form.setBBox(new PDRectangle(props.width, props.height));
            final PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            final PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
            appearance.setNormalAppearance(appearanceStream);
            widget.setAppearance(appearance);
            try (PDPageContentStream content = new PDPageContentStream(template, appearanceStream)) {
                final TElPDFImage background = props.getBackground();
                if (props.backgroundStyle == TSBPDFWidgetBackgroundStyle.pbsCustom && background.data != null) {
                    content.drawImage(JPEGFactory.createFromByteArray(template, background.data), 0, 0,
                            background.width, background.height);
                }
                // Only the custom lines are drawn. This stub writes no default signature text and
                // never reads hideDefaultText or autoSize, whereas the library draws its default
                // text unless it is hidden.
                content.beginText();
                for (TElPDFSignatureWidgetProps.Line line : props.getCustomText().lines) {
                    content.setFont(PDType1Font.HELVETICA, 1);
                    content.setTextMatrix(new Matrix((float) line.fontSizeX(), 0, 0, (float) line.fontSizeY(),
                            (float) line.x(), (float) line.y()));
                    content.showText(line.text());
                }
                content.endText();
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
