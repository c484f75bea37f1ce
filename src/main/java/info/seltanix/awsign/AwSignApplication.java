/*
 * Configures and starts a Spring Boot web application for document signing. It imports a fixed set
 * of auto-configurations, scans its own package, and declares beans for upload and application
 * storage, multipart parsing, parameter conversion, the proxy, the document manager client and the
 * signer. Before the context is built, the nested Starter gets the sign request from one of two
 * SignatureService implementations and turns its branch ID into active profiles, which decide
 * which profile-bound beans exist. Starter keeps the request in a static field that onReady later
 * copies into this class, and the settings file feeds both the proxy and the signer.
 */
package info.seltanix.awsign;

import fr.valnoren.boot.bean.ApplicationContextHolder;
import fr.valnoren.boot.bean.BootEnterpriseConfiguration;
import fr.valnoren.boot.bean.BootMarcoConfiguration;
import fr.valnoren.boot.bean.BootSpringConfiguration;
import fr.valnoren.boot.cdi.Component;
import fr.valnoren.boot.convert.ConversionService;
import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.dms.DocumentManager;
import fr.valnoren.boot.enterprise.dms.impl.RestDocumentManagerClient;
import fr.valnoren.boot.enterprise.security.auth.custom.CustomAuthWebClientFilter;
import fr.valnoren.boot.enterprise.signing.SignatureManager;
import fr.valnoren.boot.enterprise.signing.Signer;
import fr.valnoren.boot.functional.Box;
import fr.valnoren.boot.io.FilePaths;
import fr.valnoren.boot.mvc.service.impl.FileSystemStorage;
import fr.valnoren.boot.net.Proxy;
import fr.valnoren.boot.spring.ApplicationContext;
import fr.valnoren.boot.spring.ApplicationLauncher;
import fr.valnoren.boot.spring.convert.ConversionServiceAdapter;
import fr.valnoren.boot.spring.web.RequestTransformerAdapter;
import fr.valnoren.boot.util.Platform;

import info.seltanix.awsign.converter.LocalDateTimeToStringConverter;
import info.seltanix.awsign.model.DocumentSignature;
import info.seltanix.awsign.model.DocumentVerification;
import info.seltanix.awsign.model.settings.InvalidSettingsException;
import info.seltanix.awsign.model.settings.Settings;
import info.seltanix.awsign.service.SignRequest;
import info.seltanix.awsign.service.SignatureService;
import info.seltanix.awsign.service.impl.DefaultSignatureService;
import info.seltanix.awsign.service.nmh.NativeHostSignatureService;
import info.seltanix.awsign.signing.impl.SecureBlackboxSigner;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.context.MessageSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.function.client.WebClientAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.devtools.autoconfigure.LocalDevToolsAutoConfiguration;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.Resource;
import org.springframework.web.context.annotation.ApplicationScope;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.context.annotation.SessionScope;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ImportAutoConfiguration({ServletWebServerFactoryAutoConfiguration.class, 
        DispatcherServletAutoConfiguration.class, 
        SecurityAutoConfiguration.class, 
        WebMvcAutoConfiguration.class, 
        HttpMessageConvertersAutoConfiguration.class, 
        WebClientAutoConfiguration.class, 
        PropertyPlaceholderAutoConfiguration.class, 
        MessageSourceAutoConfiguration.class, 
        JacksonAutoConfiguration.class,
        ThymeleafAutoConfiguration.class})
@Import({AwSignApplication.DevToolsConfiguration.class, BootSpringConfiguration.class})
@ComponentScan("info.seltanix.awsign")
public class AwSignApplication implements WebMvcConfigurer {
    // The values of this constant and VALNOREN_PROFILE are also the branch IDs that Starter
    // switches on, so changing either string changes which sign requests are accepted.
    public static final String AWS_PROFILE = "aws";
    public static final String VALNOREN_PROFILE = "valnoren";
    public static final String WEB_EXTENSION_PROFILE = "web-extension";
    // Activated by Starter only for the "aws" branch, so the beans tagged with this profile exist
    // only there.
    public static final String FILE_SYSTEM_PROFILE = "file-system";
    // Activated by Starter only for the "valnoren" branch, so the request-scoped document manager
    // client exists only there.
    public static final String DOCUMENT_MANAGER_PROFILE = "document-manager";
    public static final String SIGNATURE_CONTROLLER = "signatureController";
    public static final String SIGNATURE_VIEW = "signatureView";
    public static final String SKIP_LICENCE_CHECK_ACCOUNT_RID = "none";
    public static final String DOWNLOAD_ID_PROPERTY_NAME = "downloadId";
    public static final String DATE_TIME_PROPERTY_NAME = "dateTime";

    @Autowired
    private GenericWebApplicationContext context;
    
    @Value("${application.productRid}")
    private String productRid;
    
    // Spring converts the property text to a URL at injection, so a malformed value stops the
    // context from starting; the Path fields below are converted the same way.
    @Value("${application.installer.downloadBaseUrl}")
    private URL installerDownloadBaseUrl;
    
    @Value("${application.storageBasePath}")
    private Path storageBasePath;
    
    @Value("${application.settings.filePath}")
    private Path settingsFilePath;
    
    @Value("${application.expandableSignatureArchiveFileName}")
    private String expandableSignatureArchiveFileName;
    
    @Value("${application.expandableVerificationArchiveFileName}")
    private String expandableVerificationArchiveFileName;
    
    // The trailing colon gives an empty default, so this property may be left out of the
    // configuration.
    @Value("${chrome.extension.id:}")
    private String chromeExtensionId;
    
    @Value("${signer.backgroundImagePath}")
    private Path signerBackgroundImagePath;
    
    @Value("classpath:defaultSignatureBackground.jpg")
    private Resource defaultSignerBackgroundImageResource;
    
    // Stays null until onReady copies it from Starter, so getAccountRid and boxedSignRequest
    // depend on the ready event having fired.
    private SignRequest signRequest;
    
    public URL getMarcoSiteUrl() {
        return Component.get(BootMarcoConfiguration.class).getSiteUrl();
    }

    // Throws NullPointerException if called before onReady has set signRequest.
    public String getAccountRid() {
        return signRequest.getAccountRid();
    }
    
    // The bean is session-scoped and lazy, so each HTTP session gets its own box, built the first
    // time that session asks for it.
    @SessionScope
    @Lazy
    @Bean
    protected Box<SignRequest> boxedSignRequest() {
        // Wraps the value the field holds at creation. A box created before ApplicationReadyEvent
        // would therefore hold null.
        return new Box<>(signRequest);
    }
    
    // This and the next two session boxes exist only under the file-system profile. Each session
    // starts with its own empty list or empty box.
    @Profile(FILE_SYSTEM_PROFILE)
    @SessionScope
    @Lazy
    @Bean
    protected Box<List<DocumentSignature>> boxedDocumentSignatures() {
        return new Box<>(new ArrayList<>());
    }
    
    @Profile(FILE_SYSTEM_PROFILE)
    @SessionScope
    @Lazy
    @Bean
    protected Box<DocumentInfo> boxedTemporaryDocumentInfo() {
        return new Box<>();
    }

    @Profile(FILE_SYSTEM_PROFILE)
    @SessionScope
    @Lazy
    @Bean
    protected Box<List<DocumentVerification>> boxedDocumentVerifications() {
        return new Box<>(new ArrayList<>());
    }
    
    // Two FileSystemStorage beans are declared, and @Primary makes this temporary-directory one
    // the default wherever no qualifier picks applicationStorage.
    @Primary
    @Bean
    protected FileSystemStorage uploadFileSystemStorage() throws IOException {
        return new FileSystemStorage(Platform.getInstance().getTemporaryDirectoryPath());
    }
    
    @Bean
    protected MultipartResolver multipartResolver() {
        // Setting UTF-8 as the default encoding makes multipart fields and file names without a
        // declared charset decode as UTF-8.
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver();
        multipartResolver.setDefaultEncoding(StandardCharsets.UTF_8.name());
        return multipartResolver;
    }

    @Bean
    protected FileSystemStorage applicationStorage() throws IOException {
        return new FileSystemStorage(storageBasePath);
    }
    
    // @Order without a value means the lowest precedence, so this service sorts after other
    // ordered ConversionService beans.
    @Order
    @Lazy
    @Bean
    protected ConversionService parameterConversionService() {
        // A Spring GenericConversionService is used with only the LocalDateTime-to-String
        // converter registered, then adapted to the framework's ConversionService type.
        GenericConversionService conversionService = new GenericConversionService();
        conversionService.addConverter(new LocalDateTimeToStringConverter());
        return new ConversionServiceAdapter(conversionService);
    }

    // Prototype scope makes every lookup reload the settings file, so proxy changes saved in
    // settings apply to clients created afterwards without a restart.
    @Lazy
    @Scope("prototype")
    @Primary
    @Bean
    protected Proxy proxyOverride() throws IOException {
        try {
            Settings settings = Settings.load(settingsFilePath);
            // A missing settings file, seen as null here, means a direct connection. Otherwise the
            // five proxy fields are copied from the settings.
            return settings == null ? Proxy.DIRECT : 
                new Proxy(settings.getProxy().getType(), settings.getProxy().getHost(), 
                         settings.getProxy().getPort(), settings.getProxy().getUserName(), 
                         settings.getProxy().getUserPassword());
        } catch (InvalidSettingsException ex) {
            // The settings file is invalid: delete it and retry, or do as if it were absent when it can't be deleted
            return FilePaths.tryDelete(settingsFilePath) ? proxyOverride() : Proxy.DIRECT;
        }
    }
    
    // Request-scoped, so each HTTP request builds its own client, authenticated with the principal
    // of the current session's sign request.
    @Profile(DOCUMENT_MANAGER_PROFILE)
    @RequestScope
    @Lazy
    @Primary
    @Bean
    protected DocumentManager.Client documentManagerClientOverride(BootEnterpriseConfiguration configuration, 
                                                                   Box<SignRequest> signRequestBox) {
        // The REST client targets the document manager URL from the enterprise configuration, and
        // every call passes through the custom-auth filter built from that principal.
        return new RestDocumentManagerClient(configuration.getDocumentManagerServiceUrl(), new RequestTransformerAdapter(
                new CustomAuthWebClientFilter(signRequestBox.getValue().getPrincipal())));
    }
    
    // Application-scoped and lazy: one signer is built on first use. Unlike proxyOverride, an
    // invalid settings file is not handled here and fails the bean creation.
    @ApplicationScope
    @Lazy
    @Bean
    protected Signer signer(ConfigurableEnvironment environment) throws IOException, InvalidSettingsException {
        // Starts from every configured property whose name begins with "signer.".
        Map<String, Object> propertyMap = ApplicationContext.findProperties(propertyName -> propertyName.startsWith("signer."));
        
        Settings settings = Settings.load(settingsFilePath);
        // With no settings file, the signer gets only the "signer." properties.
        if (settings != null) {
            Properties properties = new Properties();
            // The settings are serialized into a Properties object so they can be merged as plain
            // key/value pairs.
            settings.save(properties);
            // The raw Map cast is needed because Properties is a Map<Object,Object>. putAll lets
            // any key written by the settings replace a "signer." property of the same name.
            propertyMap.putAll((Map) properties);
        }
        return new SecureBlackboxSigner(propertyMap);
    }

    // Copies the bundled default image to the configured path only when no file exists there, so
    // an image already placed at that path is kept.
    public void prepareSignatureBackgroundImage() throws IOException {
        if (!Files.exists(signerBackgroundImagePath)) {
            try (InputStream inputStream = defaultSignerBackgroundImageResource.getInputStream()) {
                Path parentPath = signerBackgroundImagePath.getParent();
                // The parent directories are created first because Files.copy does not create
                // missing directories.
                if (!Files.exists(parentPath) || !Files.isDirectory(parentPath)) {
                    Files.createDirectories(parentPath);
                }
                Files.copy(inputStream, signerBackgroundImagePath);
            }
        }
    }

    public URL getReportDownloadUrl(SignatureManager.ReportVerificationResult result) {
        URL serviceUrl = Component.get(BootEnterpriseConfiguration.class).getSignatureManagerServiceUrl();
        
        try {
            return new URL(serviceUrl.getProtocol() + "://" + serviceUrl.getAuthority() + result.getReportDownloadLink());
        } catch (MalformedURLException ex) {
            // A malformed combination is rethrown unchecked, so callers need not handle
            // MalformedURLException.
            throw new IllegalStateException(ex);
        }
    }
    
    @PostConstruct
    protected void init() {
        // The bean is requested only to force its creation while this configuration initializes.
        // The returned instance is discarded.
        context.getBean(ApplicationContextHolder.class);
    }

    @EventListener(ApplicationReadyEvent.class)
    protected void onReady() throws IOException {
        // Runs after the context is ready. By then Starter.postProcessEnvironment has already
        // stored the request, which happens before any bean exists.
        signRequest = Starter.getSignRequest();
    }
    
    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // Cross-origin requests are allowed on every path, but only for GET.
        registry.addMapping("/**")
                .allowedMethods("GET");
    }

    public static void main(final String[] args) {
        // Runs before SpringApplication.run, so this check happens before any bean or environment
        // processing.
        ApplicationLauncher.ensureSingleLaunch(AwSignApplication.class, true);
        SpringApplication.run(AwSignApplication.class, args);
    }

    public String getProductRid() {
        return productRid;
    }

    public URL getInstallerDownloadBaseUrl() {
        return installerDownloadBaseUrl;
    }

    public Path getStorageBasePath() {
        return storageBasePath;
    }

    public Path getSettingsFilePath() {
        return settingsFilePath;
    }

    public String getExpandableSignatureArchiveFileName() {
        return expandableSignatureArchiveFileName;
    }

    public String getExpandableVerificationArchiveFileName() {
        return expandableVerificationArchiveFileName;
    }

    public String getChromeExtensionId() {
        return chromeExtensionId;
    }

    public Path getSignerBackgroundImagePath() {
        return signerBackgroundImagePath;
    }

    public Resource getDefaultSignerBackgroundImageResource() {
        return defaultSignerBackgroundImageResource;
    }

    public SignRequest getSignRequest() {
        return signRequest;
    }

    // Applied only when the devtools auto-configuration class is on the classpath, so builds
    // without devtools start without it.
    @Configuration
    @ConditionalOnClass(name = "org.springframework.boot.devtools.autoconfigure.LocalDevToolsAutoConfiguration")
    @ImportAutoConfiguration(LocalDevToolsAutoConfiguration.class)
    public static class DevToolsConfiguration { }

    // Highest precedence puts this post-processor ahead of other ordered environment
    // post-processors, so the profiles it adds are in place early.
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public static class Starter implements EnvironmentPostProcessor {
        /**
         * Static because this post-processor runs before the Spring context exists. The field is
         * the hand-off point that onReady reads later.
         */
        private static SignRequest signRequest;

        @Override
        public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
            // A profile given through the spring.profiles.active system property is also added
            // explicitly, and it selects the SignatureService below.
            String activeProfile = getStartupActiveProfile();
            if (activeProfile != null) {
                environment.addActiveProfile(activeProfile);
            }
            
            // Only the exact web-extension profile selects the native host service; no profile or
            // any other profile uses DefaultSignatureService.
            SignatureService signatureService = activeProfile == null || !activeProfile.equals(WEB_EXTENSION_PROFILE) ?
                new DefaultSignatureService() : new NativeHostSignatureService();
            
            try {
                signRequest = signatureService.getSignRequest();
            } catch (IOException ex) {
                // An I/O failure here aborts application startup.
                throw new IllegalStateException(ex);
            }
            
            // The branch ID decides the profile pair: "aws" adds aws and file-system, and
            // "valnoren" adds valnoren and document-manager. Any other value aborts startup, and a
            // null ID makes the string switch throw NullPointerException.
            switch (signRequest.getBranchId()) {
                case AWS_PROFILE:
                    environment.addActiveProfile(AWS_PROFILE);
                    environment.addActiveProfile(FILE_SYSTEM_PROFILE);
                    break;

                case VALNOREN_PROFILE:
                    environment.addActiveProfile(VALNOREN_PROFILE);
                    environment.addActiveProfile(DOCUMENT_MANAGER_PROFILE);
                    break;

                default:
                    throw new IllegalStateException("Invalid branch ID.");
            }
        }
        
        private String getStartupActiveProfile() {
            return System.getProperty("spring.profiles.active");
        }

        /**
         * Returns null until postProcessEnvironment has run.
         */
        public static SignRequest getSignRequest() {
            return signRequest;
        }
    }
}
