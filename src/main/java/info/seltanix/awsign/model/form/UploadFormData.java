/*
 * Form bean holding two uploaded parts, a document and its signature file.
 */
package info.seltanix.awsign.model.form;

import fr.valnoren.boot.mvc.Model;
import fr.valnoren.boot.web.http.HttpClient;

import lombok.Data;

@Data
public class UploadFormData implements Model {

  private HttpClient.FilePart documentFile;
  private HttpClient.FilePart signatureFile;
}
