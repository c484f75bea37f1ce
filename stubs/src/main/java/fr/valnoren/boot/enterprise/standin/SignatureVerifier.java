// Stand-in for the in-house framework's signature manager service (verification and report) — part of a local test server.
package fr.valnoren.boot.enterprise.standin;

import fr.valnoren.boot.enterprise.standin.StandInServer.Reply;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

class SignatureVerifier {

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss z");

    record Part(String fileName, byte[] content) {
    }

    private final Path reportDir;

    SignatureVerifier(Path reportDir) {
        this.reportDir = reportDir;
    }

    Reply verify(String contentType, byte[] body) throws IOException {
        Map<String, Part> parts = parseMultipart(contentType, body);
        Part document = parts.get("documentFile"), signature = parts.get("signatureFile");
        if (document == null || document.content().length == 0) {
            throw new IllegalArgumentException("documentFile part missing");
        }
        List<String> lines = new ArrayList<>();
        if (new String(document.content(), StandardCharsets.ISO_8859_1).startsWith("%PDF-")) {
            verifyPdf(document.content(), lines);
        }
        if (signature != null && signature.content().length > 0) {
            verifyCms(document.content(), signature.content(), "CAdES", null, null, lines);
        }
        if (lines.isEmpty()) {
            return StandInServer.json(404, Map.of("error", "SIGNATURE_NOT_FOUND"));
        }
        lines.addAll(0, List.of("#Rapport de vérification des signatures", "Document : " + document.fileName()));
        String reportName = UUID.randomUUID() + ".pdf";
        Files.createDirectories(reportDir);
        writeReport(lines, reportDir.resolve(reportName));
        return StandInServer.json(200, Map.of("reportDownloadLink", "/signature-manager/reports/" + reportName));
    }

    private void verifyPdf(byte[] bytes, List<String> lines) {
        try (PDDocument pdf = PDDocument.load(bytes)) {
            for (PDSignature signature : pdf.getSignatureDictionaries()) {
                int[] range = signature.getByteRange();
                boolean whole = range.length == 4 && range[0] == 0 && (long) range[2] + range[3] == bytes.length;
                verifyCms(signature.getSignedContent(bytes), signature.getContents(bytes), "PAdES",
                        signature.getSignDate() == null ? null : signature.getSignDate().getTime(), whole, lines);
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("unreadable PDF: " + ex.getMessage());
        }
    }

    private void verifyCms(byte[] content, byte[] cms, String format, Date fallbackTime, Boolean whole, List<String> lines) {
        CMSSignedData signedData;
        try {
            // the first object only: a PDF pads the signature with zeros
            signedData = new CMSSignedData(new CMSProcessableByteArray(content),
                    ContentInfo.getInstance(new ASN1InputStream(cms).readObject()));
        } catch (Exception ex) {
            throw new IllegalArgumentException("unreadable " + format + " signature: " + ex.getMessage());
        }
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            @SuppressWarnings("unchecked")
            var matches = (Collection<X509CertificateHolder>) signedData.getCertificates().getMatches(signer.getSID());
            if (matches.isEmpty()) {
                throw new IllegalArgumentException("signer certificate missing");
            }
            X509CertificateHolder cert = matches.iterator().next();
            String outcome;
            try {
                outcome = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ? "oui" : "non";
            } catch (Exception ex) {
                outcome = "non — " + ex.getMessage();
            }
            Attribute time = signer.getSignedAttributes() == null ? null : signer.getSignedAttributes().get(CMSAttributes.signingTime);
            RDN[] cn = cert.getSubject().getRDNs(BCStyle.CN);
            lines.add("");
            lines.add("#Signature " + (lines.stream().filter(line -> line.startsWith("#Signature")).count() + 1) + " (" + format + ")");
            lines.add("Signataire : " + (cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : cert.getSubject()));
            lines.add("Nom distinctif : " + cert.getSubject());
            lines.add("Date de signature : " + format(time != null ? Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate() : fallbackTime));
            lines.add("Contenu signé intact (signature valide) : " + outcome);
            lines.add("Certificat valide du " + format(cert.getNotBefore()) + " au " + format(cert.getNotAfter()));
            if (whole != null) {
                lines.add("La signature couvre tout le document : " + (whole ? "oui" : "non"));
            }
        }
    }

    private void writeReport(List<String> lines, Path target) throws IOException {
        try (PDDocument report = new PDDocument()) {
            PDPageContentStream stream = null;
            float y = 0;
            for (String line : lines) {
                boolean title = line.startsWith("#");
                String text = title ? line.substring(1) : line;
                do {
                    if (y < 60) {
                        if (stream != null) {
                            stream.close();
                        }
                        PDPage page = new PDPage();
                        report.addPage(page);
                        stream = new PDPageContentStream(report, page);
                        y = page.getMediaBox().getHeight() - 60;
                    }
                    int cut = text.length() <= 95 ? text.length() : Math.max(text.lastIndexOf(' ', 95) + 1, 60);
                    stream.beginText();
                    stream.setFont(title ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, title ? 14 : 10);
                    stream.newLineAtOffset(50, y);
                    stream.showText(new String(text.substring(0, cut).getBytes(WIN_ANSI), WIN_ANSI)); // '?' for what the font lacks
                    stream.endText();
                    text = text.substring(cut);
                    y -= title ? 22 : 15;
                } while (!text.isEmpty());
            }
            stream.close();
            report.save(target.toFile());
        }
    }

    private static String format(Date date) {
        return date == null ? "inconnue" : DATE.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IllegalArgumentException("not a multipart/form-data request");
        }
        String data = "\r\n" + new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "\r\n--" + boundary.group(1);
        Map<String, Part> parts = new HashMap<>();
        for (int start = data.indexOf(delimiter); start >= 0 && !data.startsWith("--", start + delimiter.length()); ) {
            int next = data.indexOf(delimiter, start + delimiter.length());
            int headerEnd = data.indexOf("\r\n\r\n", start + delimiter.length());
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                throw new IllegalArgumentException("malformed multipart body");
            }
            String headers = new String(data.substring(start, headerEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            parts.put(headerParameter(headers, "name"), new Part(headerParameter(headers, "filename"),
                    data.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1)));
            start = next;
        }
        return parts;
    }

    private static String headerParameter(String headers, String key) {
        Matcher matcher = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }
}
