// Stand-in for the in-house framework's Spring context holder (fr.valnoren.boot).
package fr.valnoren.boot.bean;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the Spring context where static framework code (Component, spring.ApplicationContext) can reach it. Being a
 * (pass-through) bean post-processor, it is made before every ordinary bean, so that their constructors can use it.
 */
public class ApplicationContextHolder implements ApplicationContextAware, BeanPostProcessor {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        if (context == null) {
            throw new IllegalStateException("The application context is not ready yet.");
        }
        return context;
    }
}
