// Stand-in for the in-house framework's multipart resolver (fr.valnoren.boot).
package fr.valnoren.boot.mvc.web.deprecated;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import lombok.Setter;

import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/** Resolves multipart requests with the servlet container, reading their text in the default charset. */
public class CommonsMultipartResolver implements MultipartResolver {

    private final StandardServletMultipartResolver delegate = new StandardServletMultipartResolver();

    /** Charset of the requests that name none. */
    @Setter
    private Charset defaultCharset;

    @Override
    public boolean isMultipart(final HttpServletRequest request) {
        return delegate.isMultipart(request);
    }

    @Override
    public MultipartHttpServletRequest resolveMultipart(final HttpServletRequest request) throws MultipartException {
        if (defaultCharset != null && request.getCharacterEncoding() == null) {
            try {
                request.setCharacterEncoding(defaultCharset.name());
            } catch (UnsupportedEncodingException ex) {
                throw new MultipartException("Unsupported charset " + defaultCharset, ex);
            }
        }
        return delegate.resolveMultipart(request);
    }

    @Override
    public void cleanupMultipart(final MultipartHttpServletRequest request) {
        delegate.cleanupMultipart(request);
    }
}
