/*
 * Boots a Spring web application that signs and verifies documents, and shapes its beans from a
 * sign request obtained before the context exists. Starter runs as an environment post-processor:
 * it reads profiles from the spring.profiles.active system property, picks a native-host or
 * default SignatureService, caches the resulting SignRequest and activates branch-specific
 * profiles with their property files. After construction, the configuration reloads that cached
 * request into a field that the branch, account and URL helpers and several beans read. State
 * lives in session-, request-, application- and prototype-scoped beans. For unix dev or test runs,
 * UnixDeveloperConfiguration and its post-processor swap in a no-op signer and home-directory
 * storage.
 */
package info.seltanix;

import static fr.valnoren.boot.util.Resources.getPropertyClassId;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import fr.valnoren.boot.bean.ApplicationContextHolder;
import fr.valnoren.boot.bean.BootSpringConfiguration;
import fr.valnoren.boot.cdi.Component;
import fr.valnoren.boot.cdi.configuration.BootEnterpriseConfiguration;
import fr.valnoren.boot.convert.ConversionService;
import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;
import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.dms.DocumentManager;
import fr.valnoren.boot.enterprise.licensing.ApplicationLicenseManager;
import fr.valnoren.boot.enterprise.licensing.EmptyLicenseManager;
import fr.valnoren.boot.enterprise.licensing.LicenseManager;
import fr.valnoren.boot.enterprise.logging.ApplicationEventLogManager;
import fr.valnoren.boot.enterprise.service.rest.RestDocumentManagerClient;
import fr.valnoren.boot.enterprise.service.rest.RestLicenseManagerClient;
import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.enterprise.signing.SignatureManager;
import fr.valnoren.boot.enterprise.signing.Signer;
import fr.valnoren.boot.enterprise.versioning.ApplicationVersionManager;
import fr.valnoren.boot.enterprise.versioning.VersionManager;
import fr.valnoren.boot.functional.Box;
import fr.valnoren.boot.io.FilePaths;
import fr.valnoren.boot.mvc.web.deprecated.CommonsMultipartResolver;
import fr.valnoren.boot.net.Proxy;
import fr.valnoren.boot.net.SimpleProxy;
import fr.valnoren.boot.spring.ApplicationContext;
import fr.valnoren.boot.spring.ApplicationLauncher;
import fr.valnoren.boot.spring.convert.ConversionServiceAdapter;
import fr.valnoren.boot.spring.service.impl.FileSystemStorage;
import fr.valnoren.boot.util.MultiValueMap;
import fr.valnoren.boot.util.Platform;
import fr.valnoren.boot.web.Urls;
import fr.valnoren.boot.web.http.HttpAuthorization;
import fr.valnoren.boot.web.http.HttpClient;
import fr.valnoren.boot.web.rest.DefaultRestWebClientFactory;
import fr.valnoren.boot.web.rest.RestWebClientFactory;

import info.seltanix.awsign.converter.LocalDateTimeToStringConverter;
import info.seltanix.awsign.converter.StringToSignatureCertificateConverter;
import info.seltanix.awsign.model.DocumentSignature;
import info.seltanix.awsign.model.DocumentVerification;
import info.seltanix.awsign.model.settings.InvalidSettingsException;
import info.seltanix.awsign.model.settings.Settings;
import info.seltanix.awsign.service.SignRequest;
import info.seltanix.awsign.service.SignatureService;
import info.seltanix.awsign.service.TextLocator;
import info.seltanix.awsign.service.impl.DefaultSignatureService;
import info.seltanix.awsign.service.impl.LegacyApachePdfTextLocator;
import info.seltanix.awsign.service.nmh.NativeHostSignatureService;
import info.seltanix.awsign.signing.impl.NoopSigner;
import info.seltanix.awsign.signing.impl.SecureBlackboxSigner;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.MessageSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.function.client.WebClientAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.PropertiesPropertySourceLoader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.Profiles;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.web.context.annotation.ApplicationScope;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.context.annotation.SessionScope;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.springframework.web.multipart.MultipartResolver;

/**
 * Loads only the listed auto-configurations instead of the full set and imports
 * BootSpringConfiguration. It scans three application packages, while a regex filter keeps the
 * library's ErrorController out of the scan.
 */
@Configuration
@ImportAutoConfiguration({
    ServletWebServerFactoryAutoConfiguration.class,
    DispatcherServletAutoConfiguration.class,
    SecurityAutoConfiguration.class,
    WebMvcAutoConfiguration.class,
    HttpMessageConvertersAutoConfiguration.class,
    MultipartAutoConfiguration.class,
    WebClientAutoConfiguration.class,
    PropertyPlaceholderAutoConfiguration.class,
    MessageSourceAutoConfiguration.class,
    JacksonAutoConfiguration.class,
    ThymeleafAutoConfiguration.class
})
@Import(BootSpringConfiguration.class)
@ComponentScan(
        excludeFilters = {@ComponentScan.Filter(type = FilterType.REGEX, pattern = "fr.valnoren.boot.bean.ErrorController")},
        basePackages = {
            "info.seltanix.awsign.bean",
            "info.seltanix.awsign.controller",
            "info.seltanix.awsign.view.impl",
        }
)
public class AwSignApplication {

    // Profile names used by Starter: Branch.AWS activates AWS_PROFILE plus FILE_SYSTEM_PROFILE,
    // and Branch.VALNOREN activates VALNOREN_PROFILE plus DOCUMENT_MANAGER_PROFILE.
    // WEB_EXTENSION_PROFILE only takes effect when given through the system property.
    public static final String AWS_PROFILE = "aws";
    public static final String VALNOREN_PROFILE = "valnoren";
    public static final String WEB_EXTENSION_PROFILE = "web-extension";
    public static final String FILE_SYSTEM_PROFILE = "file-system";
    public static final String DOCUMENT_MANAGER_PROFILE = "document-manager";
    public static final String SIGNATURE_CONTROLLER = "signatureController";
    public static final String SIGNATURE_VIEW = "signatureView";
    // An account id equal to this value makes licenseManagerOverride return an EmptyLicenseManager
    // instead of a client for the remote licence service.
    public static final String SKIP_LICENCE_CHECK_CLIENT_ID = "none";
    public static final String DOWNLOAD_ID_PROPERTY_NAME = "downloadId";
    public static final String DATE_TIME_PROPERTY_NAME = "dateTime";
    public static final String ERROR_CONTROLLER = "errorController";
    public static final String ERROR_VIEW = "errorView";
    // Used only by init, to force creation of the ApplicationContextHolder bean.
    @Autowired
    private GenericWebApplicationContext context;
    // These placeholders have no default, so startup fails if any of the properties is missing or
    // cannot be converted to the field type.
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
    @Value("${signer.backgroundImagePath}")
    private Path signerBackgroundImagePath;
    // Bundled default background image; prepareSignatureBackgroundImage copies it to
    // signerBackgroundImagePath.
    @Value("classpath:data/defaultSignatureBackground.jpg")
    private Resource defaultSignerBackgroundImageResource;
    @Value("classpath:data/verificationTest.pdf")
    private Resource verificationTestPdfResource;

    // Null until init runs. getBranch, getAccountId, getAuthorizationDeniedRedirectUrl and the
    // beans built from them dereference it, so none of them may be used before the post-construct
    // step.
    private SignRequest signRequest;

    public URL getAuthorizationDeniedRedirectUrl() {
        try {
            // Appends /Marco to the root that Urls.getRoot derives from the request's service URL.
            // Any failure, including a malformed result, is rethrown as IllegalStateException, so
            // callers need no checked handling.
            return new URI(Urls.getRoot(signRequest.getServiceUrl().toString()) + "/Marco").toURL();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public Branch getBranch() {
        // Parsed afresh on each call from the branch id carried by the sign request.
        return Branch.parse(signRequest.getBranchId());
    }

    public String getAccountId() {
        return signRequest.getAccountRid();
    }

    // Lazy, so the method runs on first injection and returns the field as it is at that moment.
    // Being a singleton, that one reference is then shared by every injection point.
    @Lazy
    @Bean
    SignRequest signRequest() {
        return signRequest;
    }

    // -------------------------
    // Storage
    // -------------------------
    @Profile(FILE_SYSTEM_PROFILE)
    @Lazy
    @SessionScope
    @Bean
    Box<List<DocumentSignature>> boxedDocumentSignatures() {
        // Session scope gives each HTTP session its own list, starting empty; the bean exists only
        // under the file-system profile.
        return new Box<>(new ArrayList<>());
    }

    // -------------------------
    // Verification service
    // -------------------------
    @Profile(UnixDeveloperConfiguration.NOT_PROFILES_UNIX_AND_DEV_OR_TEST)
    @SessionScope
    @Lazy
    @Bean
    Box<Boolean> boxedVerificationServiceAvailability() {
        // Starts as an empty box per session. This definition is active exactly when the unix
        // dev-or-test expression is false, and UnixDeveloperConfiguration supplies a
        // request-scoped one in the opposite case, so only one of the two is ever registered.
        return new Box<>();
    }

    // -------------------------
    // Upload & download services
    // -------------------------
    @Profile(FILE_SYSTEM_PROFILE)
    @Lazy
    @SessionScope
    @Bean
    Box<DocumentInfo> boxedTemporaryDocumentInfo() {
        // Empty per-session holder, registered only under the file-system profile.
        return new Box<>();
    }

    @Profile(FILE_SYSTEM_PROFILE)
    @Lazy
    @SessionScope
    @Bean
    Box<List<DocumentVerification>> boxedDocumentVerifications() {
        // Per-session list of verifications, created empty, registered only under the file-system
        // profile.
        return new Box<>(new ArrayList<>());
    }

    // Two FileSystemStorage beans are declared. @Primary makes this temporary-directory one the
    // choice for unqualified injection by type, so the storageBasePath one must be requested by
    // the name applicationStorage.
    @Primary
    @Bean
    FileSystemStorage uploadFileSystemStorage() throws IOException {
        return new FileSystemStorage(Platform.getInstance().getTemporaryDirectoryPath());
    }

    @Primary
    @Lazy
    @Bean
    RestWebClientFactory restWebClientFactoryOverride() {
        // @Primary lets this factory win over any other RestWebClientFactory bean when injected by
        // type; lazy, so it is built only when first needed.
        return new DefaultRestWebClientFactory();
    }

    @Bean
    MultipartResolver multipartResolver() {
        final var multipartResolver = new CommonsMultipartResolver();
        // Form parts that carry no charset of their own are decoded as UTF-8.
        multipartResolver.setDefaultCharset(StandardCharsets.UTF_8);
        return multipartResolver;
    }

    @Bean
    FileSystemStorage applicationStorage() throws IOException {
        // Rooted at the configured application.storageBasePath rather than the platform temporary
        // directory.
        return new FileSystemStorage(storageBasePath);
    }

    // -------------------------
    // Conversion services
    // -------------------------
    @Lazy
    @Bean
    Converter<String, SignatureCertificate> stringToSignatureCertificateConverter() {
        return new StringToSignatureCertificateConverter();
    }

    /**
     * Custom {@link ConversionService} that converts {@code LocalDateTime} values to strings.
     */
    @Lazy
    @Order
    @Bean
    ConversionService pathVariableConversionService() {
        // The bare @Order means Ordered.LOWEST_PRECEDENCE, which places this bean last when
        // ordered ConversionService beans are collected. The Spring GenericConversionService is
        // wrapped in ConversionServiceAdapter so it can be exposed as the library's
        // ConversionService type.
        final var conversionService = new GenericConversionService();
        conversionService.addConverter(new LocalDateTimeToStringConverter());
        return new ConversionServiceAdapter(conversionService);
    }

    // -------------------------
    // Proxy management
    // -------------------------
    @Primary
    @Lazy
    @Scope("prototype")
    @Bean
    Proxy proxyOverride() {
        try {
            // Prototype scope makes every lookup re-read the settings file, so proxy edits take
            // effect on the next lookup. Precedence is the settings proxy, then the system proxy,
            // then SimpleProxy.DIRECT; with no settings file and no system proxy, the result is
            // DIRECT.
            return Settings.find(settingsFilePath)
                    .<Proxy>map(Settings::getProxy)
                    .or(Proxy::tryGetSystem)
                    .orElse(SimpleProxy.DIRECT);
        } catch (final InvalidSettingsException ex) {
            // Drop the invalid settings file and retry without it; if it can't be dropped, do as if it were absent
            return FilePaths.tryDelete(settingsFilePath) ? proxyOverride()
                    : Proxy.tryGetSystem().orElse(SimpleProxy.DIRECT);
        }
    }

    // -------------------------
    // Licensing
    // -------------------------
    @Primary
    @Scope(SCOPE_PROTOTYPE)
    @Bean
    LicenseManager licenseManagerOverride(final BootEnterpriseConfiguration configuration) {
        // The constant is compared on the left, so a null account id takes the REST branch rather
        // than throwing. The REST client gets the licence service URL from the enterprise
        // configuration and whatever transformer getRequestTransformer finds. Prototype scope
        // rebuilds the manager per lookup, re-reading the account id each time.
        return (!SKIP_LICENCE_CHECK_CLIENT_ID.equals(getAccountId())) ?
                new RestLicenseManagerClient(
                        configuration.getServiceUrl(getPropertyClassId(LicenseManager.class)),
                        getRequestTransformer(LicenseManager.class))
                : new EmptyLicenseManager(true);
    }

    @Lazy
    @Bean
    ApplicationEventLogManager applicationEventLogManager() {
        // Logs against the branch of the current sign request; the host supplier always reports
        // localhost.
        return new ApplicationEventLogManager(getBranch(), Application.AWSIGN, () -> "localhost");
    }

    @Lazy
    @Bean
    ApplicationLicenseManager applicationLicenseManager(final LicenseManager licenseManager) {
        // Uses Branch.VALNOREN whatever the request's branch is. getAccountId is passed as a
        // method reference, so the account id is read when the manager asks for it, not when the
        // bean is built.
        return new ApplicationLicenseManager(licenseManager, Branch.VALNOREN, Application.AWSIGN, this::getAccountId);
    }

    @Lazy
    @Bean
    ApplicationVersionManager applicationVersionManager(final VersionManager versionManager) {
        // Unlike the licence manager, this one follows the request's branch through getBranch.
        return new ApplicationVersionManager(versionManager, getBranch(), Application.AWSIGN);
    }

    // -------------------------
    // Document management
    // -------------------------
    @Profile(DOCUMENT_MANAGER_PROFILE)
    @Lazy
    @RequestScope
    @Bean
    HttpClient.RequestTransformer documentManagerRequestTransformer(final SignRequest signRequest) {
        // Request scoped, so each HTTP request builds a transformer from the current SignRequest.
        // One part sets a custom authorization from the principal's name; the other copies every
        // single-valued service request header into the outgoing request's header map.
        return HttpClient.RequestTransformer.combine(
                HttpClient.RequestTransformer.forAuthorization(
                        HttpAuthorization.custom(signRequest.getPrincipal().getName(), true)),
                request -> request.getHeaderMap()
                        .putAll(MultiValueMap.fromSingleValuedMap(signRequest.getServiceRequestHeaderMap())));
    }

    @Profile(DOCUMENT_MANAGER_PROFILE)
    @Primary
    @Lazy
    @Scope(SCOPE_PROTOTYPE)
    @Bean
    DocumentManager.Client documentManagerClientOverride(
            final SignRequest signRequest,
            @Qualifier("documentManagerRequestTransformer")
            final HttpClient.RequestTransformer requestTransformer) {
        // The qualifier selects the request-scoped transformer above. Prototype scope yields a new
        // client, pointed at the request's service URL, on each lookup.
        return new RestDocumentManagerClient(signRequest.getServiceUrl(), requestTransformer);
    }

    // -------------------------
    // Signing and verification
    // -------------------------
    @Lazy
    @Scope(SCOPE_PROTOTYPE)
    @Bean
    TextLocator.Factory textLocatorFactory() {
        // Prototype scope gives each injection point its own factory instance.
        return new LegacyApachePdfTextLocator.Factory();
    }

    @Lazy
    @ApplicationScope
    @Bean
    Signer signer(final ConfigurableEnvironment environment, final TextLocator.Factory textLocatorFactory)
            throws IOException, InvalidSettingsException {
        // Starts from every environment property whose name begins with signer.; the settings
        // file, if present, is then layered on top.
        final var signerProperties = ApplicationContext
                .findProperties(propertyName -> propertyName.startsWith("signer."));

        // The settings are saved into a fresh Properties object and merged with putAll, so a
        // settings key overrides the same environment key. For example, values a from the
        // environment and b from the settings for one key leave b for the signer.
        Settings.find(settingsFilePath).ifPresent(settings -> {
            var allSettingsProperties = new Properties();
            settings.save(allSettingsProperties);
            signerProperties.putAll(allSettingsProperties);
        });

        // Application scope builds a single signer for the whole application, so settings written
        // after its first creation do not reach this instance.
        return new SecureBlackboxSigner(signerProperties, textLocatorFactory);
    }

    // -------------------------
    // CORS policy
    // -------------------------

    @Bean
    CorsFilter corsFilter() {
        // Registers one configuration for every path: any origin pattern and any method are
        // accepted, and credentials such as cookies are refused on cross-origin requests.
        final var source = new UrlBasedCorsConfigurationSource();
        final var config = new CorsConfiguration();
        final List<String> all = List.of("*");

        config.setAllowedOriginPatterns(all);
        config.setAllowedMethods(all);
        config.setAllowCredentials(false);

        source.registerCorsConfiguration("/**", config);

        return new CorsFilter(source);
    }

    // -------------------------
    // CDI bootstrap
    // -------------------------
    @PostConstruct
    protected void init() throws IOException {
        // Asking for the bean makes the container create ApplicationContextHolder now, during this
        // configuration bean's initialization.
        context.getBean(ApplicationContextHolder.class);

        // Load the sign request cached during environment post-processing
        signRequest = SignRequest.loadCache();
    }

    // Copies the bundled default background to the configured signer path. It acts when force is
    // true or no file exists there, creating parent directories first and overwriting any existing
    // file.
    public void prepareSignatureBackgroundImage(boolean force) throws IOException {
        // With force false and an existing file, nothing is touched, so a previously placed image
        // survives.
        if (force || !Files.exists(signerBackgroundImagePath)) {
            try (final InputStream inputStream =
                    defaultSignerBackgroundImageResource.getInputStream()) {
                Files.createDirectories(signerBackgroundImagePath.getParent());
                Files.copy(inputStream, signerBackgroundImagePath, REPLACE_EXISTING);
            }
        }
    }

    public URL getReportDownloadUrl(final SignatureManager.ReportVerificationResult result) {
        final var serviceUrl = Component.get(BootEnterpriseConfiguration.class)
                .getServiceUrl(getPropertyClassId(SignatureManager.class));
        try {
            return new URI(
                    serviceUrl.getProtocol() + "://" + serviceUrl.getAuthority()
                            + result.getReportDownloadLink())
                    .toURL();
        } catch (URISyntaxException | MalformedURLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static <T> HttpClient.RequestTransformer getRequestTransformer(Class<T> clazz) {
        // Looks up a component named after the class's property id followed by RequestTransformer;
        // for example, an id abc gives abcRequestTransformer. When no such component exists, it
        // falls back to the identity transformer, leaving requests unchanged.
        final var requestTransformerName =
                getPropertyClassId(clazz) + HttpClient.RequestTransformer.class.getSimpleName();
        return Component.tryGet(requestTransformerName, HttpClient.RequestTransformer.class)
                .orElse(HttpClient.RequestTransformer.IDENTITY);
    }

    // ========================================================================
    // main() / bootstrap
    // ========================================================================
    public static void main(final String[] args) {
        // Called before Spring starts, so the launcher's single-launch check happens before any
        // context is created.
        ApplicationLauncher.ensureSingleLaunch(AwSignApplication.class, true);
        SpringApplication.run(AwSignApplication.class, args);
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

    public Path getSignerBackgroundImagePath() {
        return signerBackgroundImagePath;
    }

    public Resource getDefaultSignerBackgroundImageResource() {
        return defaultSignerBackgroundImageResource;
    }

    public Resource getVerificationTestPdfResource() {
        return verificationTestPdfResource;
    }

    // Each id defaults to an empty string when its property is absent, so a missing extension id
    // never fails startup.
    @Configuration
    protected class BrowserExtensions {

        @Value("${browser-extension.chrome.release.id:}")
        private String chromeReleaseId;
        @Value("${browser-extension.chrome.release-candidate.id:}")
        private String chromeReleaseCandidateId;
        @Value("${browser-extension.edge.release.id:}")
        private String edgeReleaseId;
        @Value("${browser-extension.edge.release-candidate.id:}")
        private String edgeReleaseCandidateId;
        @Value("${browser-extension.firefox.release.id:}")
        private String firefoxExtensionId;

        public String getChromeReleaseId() {
            return chromeReleaseId;
        }

        public String getChromeReleaseCandidateId() {
            return chromeReleaseCandidateId;
        }

        public String getEdgeReleaseId() {
            return edgeReleaseId;
        }

        public String getEdgeReleaseCandidateId() {
            return edgeReleaseCandidateId;
        }

        public String getFirefoxExtensionId() {
            return firefoxExtensionId;
        }
    }

    // ========================================================================
    // Startup profile selection
    // ========================================================================

    public static class Starter implements EnvironmentPostProcessor {
        @Override
        public void postProcessEnvironment(
                ConfigurableEnvironment environment,
                SpringApplication application) {
            // Runs before the application context is built, so the profiles added here decide
            // which profile-bound beans exist. Profiles from the system property are added
            // explicitly; for example, -Dspring.profiles.active=dev, unix adds dev and unix after
            // trimming.
            final var activeProfiles = getStartupActiveProfiles();
            if (activeProfiles != null && !activeProfiles.isEmpty()) {
                for (final var activeProfile : activeProfiles) {
                    environment.addActiveProfile(activeProfile);
                }
            }

            // Only the system property decides the service: web-extension there selects the
            // native-host service, and anything else selects the default one.
            final SignatureService signatureService =
                    (activeProfiles != null && activeProfiles.contains(WEB_EXTENSION_PROFILE)) ?
                            new NativeHostSignatureService() :
                            new DefaultSignatureService();

            SignRequest signRequest = null;

            try {
                // The request is cached so that init, on the configuration instance created later,
                // can reload it. An IOException from fetching or caching aborts startup as
                // IllegalStateException.
                signRequest = signatureService.getSignRequest();
                signRequest.cache();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }

            final var branchId = signRequest.getBranchId();

            // Branch.AWS enables the aws and file-system profiles, and Branch.VALNOREN enables the
            // valnoren and document-manager profiles. Any other id stops startup, so this method
            // never activates the file-system and document-manager profiles together.
            if (branchId.equals(Branch.AWS.getId())) {
                enableProfile(environment, AWS_PROFILE);
                enableProfile(environment, FILE_SYSTEM_PROFILE);
            } else if (branchId.equals(Branch.VALNOREN.getId())) {
                enableProfile(environment, VALNOREN_PROFILE);
                enableProfile(environment, DOCUMENT_MANAGER_PROFILE);
            } else {
                throw new IllegalStateException("Invalid branch ID.");
            }
        }

        private void enableProfile(final ConfigurableEnvironment environment,
                final String profile) {
            environment.addActiveProfile(profile);

            // For profile aws the file name is application-aws.properties, read from the
            // classpath.
            final var propertiesFileName = "application-" + profile + ".properties";
            MutablePropertySources propertySources = environment.getPropertySources();

            // An IOException, such as when the file is absent from the classpath, is swallowed,
            // and the profile stays active without extra properties.
            try {
                for (final var propertySource : (new PropertiesPropertySourceLoader())
                        .load(propertiesFileName, new ClassPathResource(propertiesFileName))) {
                    // addLast gives these sources the lowest precedence, so values from system
                    // properties and previously registered sources override theirs.
                    propertySources.addLast(propertySource);
                }
            } catch (IOException ignored) {

            }
        }

        private List<String> getStartupActiveProfiles() {
            // Read the currently active profiles from system properties
            final String systemProfiles = System.getProperty("spring.profiles.active");
            // An unset property yields an empty list; otherwise the value is split on commas and
            // each entry is trimmed.
            return systemProfiles != null
                    ? Arrays.stream(systemProfiles.split(",")).map(String::trim).collect(Collectors.toList())
                    : Collections.emptyList();
        }
    }

    // ========================================================================
    // Unix Developer / Test Configuration
    // ========================================================================
    @Profile(UnixDeveloperConfiguration.PROFILES_UNIX_AND_DEV_OR_TEST)
    @Configuration
    public static class UnixDeveloperConfiguration {

        /**
         * Profile expressions; the second is the exact negation of the first, so beans guarded by
         * one or the other are never active together.
         */
        public static final String PROFILES_UNIX_AND_DEV_OR_TEST = "(unix & dev) | (unix & test)";
        public static final String NOT_PROFILES_UNIX_AND_DEV_OR_TEST =
                "!((unix & dev) | (unix & test))";
        /**
         * Same property as the outer field; under these profiles,
         * UnixDeveloperEnvironmentPostProcessor supplies its value.
         */
        @Value("${application.storageBasePath}")
        private Path storageBasePath;

        /**
         * Runs once the context has started and its beans exist. Any IO or URI failure is rethrown
         * unchecked, which ends startup.
         */
        @EventListener(ApplicationStartedEvent.class)
        protected void setupInstallationDirectory(final ApplicationStartedEvent event) {
            try {
                copySignatureBackgroundToInstallationDirectory();
            } catch (IOException | URISyntaxException e) {
                throw new RuntimeException(
                        "Failure setting up installation directory, are you executing the program as admin?",
                        e);
            }
        }

        private void copySignatureBackgroundToInstallationDirectory()
                throws IOException, URISyntaxException {
            Files.createDirectories(storageBasePath);

            // Converting the resource URL to a Path requires the resource to live on a file
            // system, as when classes run from a directory. The copy overwrites
            // signatureBackground.jpg on every start.
            final var sourcePath =
                    Paths.get(getClass().getResource("/data/defaultSignatureBackground.jpg").toURI());
            final var targetPath = storageBasePath.resolve("signatureBackground.jpg");
            Files.copy(sourcePath, targetPath, REPLACE_EXISTING);
        }

        // -------------------
        // Overrides for dev
        // -------------------
        @Primary
        @Bean
        @RequestScope
        protected Box<Boolean> boxedVerificationServiceAvailability() {
            // Replaces the session-scoped outer definition in dev and test with a request-scoped
            // box, so availability starts empty on every request.
            return new Box<>();
        }

        @Bean
        @Primary
        @ApplicationScope
        protected Signer signerUnix() {
            // @Primary makes this no-op signer the one injected by type, ahead of the lazy signer
            // bean above, which type-based injection then never builds.
            return new NoopSigner();
        }
    }

    // ==========================================
    // UnixDeveloperEnvironmentPostProcessor
    // ==========================================
    public static class UnixDeveloperEnvironmentPostProcessor implements EnvironmentPostProcessor {

        public static final String AWS_AWSIGN_UNIX_PROPERTIES = "aws-awsign-unix.properties";
        private static final String PROPERTY_DATA_DIRECTORY_PATH = "boot.platform.applicationDataDirectoryPath";
        private static final String PROPERTY_STORAGE_BASE_PATH = "application.storageBasePath";
        /**
         * Derived from the HOME environment variable when the class loads: a home of /home/u gives
         * a data directory of /home/u/.cache, and storageBasePath is a fixed subdirectory under
         * it.
         */
        private static final String applicationDataDirectoryPath = System.getenv("HOME") + "/.cache";
        private static final String storageBasePath =
                applicationDataDirectoryPath + "/AchatSolutions/AWSign";

        @Override
        public void postProcessEnvironment(final ConfigurableEnvironment environment,
                final SpringApplication application) {
            // Does nothing unless unix is active together with dev or test.
            if (environment.acceptsProfiles(Profiles.of(UnixDeveloperConfiguration.PROFILES_UNIX_AND_DEV_OR_TEST))) {
                PropertySource<?> propertySource =
                        new PropertySource<>(AWS_AWSIGN_UNIX_PROPERTIES) {
                            @Override
                            public Object getProperty(String name) {
                                // Answers only the two property names and returns null for all
                                // others, which lets lower-precedence sources supply those.
                                return switch (name) {
                                    case PROPERTY_DATA_DIRECTORY_PATH -> applicationDataDirectoryPath;
                                    case PROPERTY_STORAGE_BASE_PATH -> storageBasePath;
                                    default -> null;
                                };
                            }
                        };
                // addFirst gives this source the highest precedence, so its paths override the
                // same keys from property files and system properties.
                environment.getPropertySources().addFirst(propertySource);
            }
        }
    }
}
