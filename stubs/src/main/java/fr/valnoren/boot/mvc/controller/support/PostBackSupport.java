// Stand-in for the in-house framework's post-back support (fr.valnoren.boot).
package fr.valnoren.boot.mvc.controller.support;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** For controllers whose page posts its own form (of model M) back to be rendered again. */
public interface PostBackSupport<M> {

    /** Request parameter that a form posted back to its page carries. */
    String POST_BACK_PARAMETER = "boot.postBack";

    default boolean isPostBack() {
        final HttpServletRequest request =
                ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        return "POST".equals(request.getMethod()) && request.getParameter(POST_BACK_PARAMETER) != null;
    }
}
