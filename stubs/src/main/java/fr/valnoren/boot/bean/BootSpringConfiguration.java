// Stand-in for the in-house framework's Spring configuration (fr.valnoren.boot).
package fr.valnoren.boot.bean;

import static fr.valnoren.boot.util.Resources.getPropertyClassId;

import fr.valnoren.boot.cdi.configuration.BootEnterpriseConfiguration;
import fr.valnoren.boot.enterprise.service.rest.RestSignatureManagerClient;
import fr.valnoren.boot.enterprise.service.rest.RestVersionManagerClient;
import fr.valnoren.boot.enterprise.signing.SignatureManager;
import fr.valnoren.boot.enterprise.versioning.VersionManager;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.mvc.view.ErrorView;
import fr.valnoren.boot.mvc.view.impl.ErrorViewImpl;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.web.http.HttpClient;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.env.Environment;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** Framework beans that the application injects, plus the MVC glue (file part binding, controller base path). */
@Configuration(proxyBeanMethods = false)
public class BootSpringConfiguration implements WebMvcConfigurer {

    /** Static so that it comes before the application's own beans and needs no configuration instance. */
    @Bean
    static ApplicationContextHolder applicationContextHolder() {
        return new ApplicationContextHolder();
    }

    @Bean
    DispatchEventBus dispatchEventBus(final ApplicationEventPublisher publisher) {
        return new DispatchEventBus(publisher);
    }

    @Bean
    BootEnterpriseConfiguration bootEnterpriseConfiguration(final Environment environment) {
        return new BootEnterpriseConfiguration(environment);
    }

    @Bean
    VersionManager versionManager(final BootEnterpriseConfiguration configuration) {
        return new RestVersionManagerClient(configuration.getServiceUrl(getPropertyClassId(VersionManager.class)));
    }

    @Bean
    SignatureManager.Client signatureManagerClient(final BootEnterpriseConfiguration configuration) {
        return new RestSignatureManagerClient(
                configuration.getServiceUrl(getPropertyClassId(SignatureManager.class)));
    }

    @RequestScope
    @Bean
    ErrorView errorView() {
        return new ErrorViewImpl();
    }

    /** Binds uploaded form files to file parts. */
    @Override
    public void addFormatters(final FormatterRegistry registry) {
        registry.addConverter(MultipartFile.class, HttpClient.FilePart.class, file -> {
            try {
                return HttpClient.FilePart.of(file.getName(), file.getOriginalFilename(), file.getContentType(),
                        file.getBytes());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    /** Tells relative route commands the class-level path of the controller that handles the request. */
    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
                                     final Object handler) {
                if (handler instanceof HandlerMethod handlerMethod) {
                    final RequestMapping mapping = AnnotatedElementUtils
                            .findMergedAnnotation(handlerMethod.getBeanType(), RequestMapping.class);
                    final String path = mapping != null && mapping.path().length > 0 ? mapping.path()[0] : "";
                    request.setAttribute(RouteCommand.BASE_PATH_ATTRIBUTE, "/".equals(path) ? "" : path);
                }
                return true;
            }
        });
    }
}
