/*
 * Starts the milter process. It parses the command-line arguments, checks the installdir system
 * property and the milter port, then fills a shared context with the services that message
 * handlers look up by class. It opens and migrates the SQLite database and registers these
 * services: cached settings, directory cache, license provider, message logger, threshold
 * protector, SMTP sender and stats. It then sets JavaMail properties and mailcap handlers and runs
 * a MilterHandlerFactory that builds a MilterHandler over that context on each getHandler call.
 * Registration order matters because later steps read earlier entries back from the context, and
 * any exception during startup is logged before main returns.
 */
package msh.zr.milter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sendmail.jilter.JilterHandler;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseProvider;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.license.iface.ISyncedMailboxCounter;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.protector.ThresholdOrphansRemover;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.sendmessage.SmtpSendMessageService;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.license.lib.LicenseManager;
import msh.app.license.lib.id.LicenseIdGenerator;
import msh.app.license.lib.service.LicenseIdService;
import msh.app.milter.MilterHandlerFactory;
import msh.app.milter.MilterStats;
import msh.app.milter.iface.IMilterStats;
import msh.lib.base.cmdline.CommandLineArgs;
import msh.lib.base.cmdline.CommandLineParser;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.zr.core.ZrEnvContext;
import msh.zr.core.ZrPaths;
import msh.zr.store.CachingPostfixMilterSettingsReader;
import msh.zr.store.SqliteMessageLogger;
import msh.zr.store.SqlitePostfixMilterSettingsReader;
import msh.zr.store.SqliteThresholdStorage;
import msh.zr.store.StoreObjectMapper;
import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;
import msh.zr.store.directory.ZrDirectoryServiceCacheQueryService;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class Entry
{
    /**
     * Argument names the parser accepts; only milter-port is required, while the others fall back
     * to the defaults below or leave JavaMail settings unset.
     */
    private static final String ARG_MILTER_PORT = "milter-port";
    private static final String ARG_POOL_SIZE = "pool-size";
    private static final String ARG_QUEUE_SIZE = "queue-size";
    private static final String ARG_STATS_UPDATE = "stats-update-time";
    private static final String ARG_MAIL_SMTP_HOST = "mail-smtp-host";
    private static final String ARG_MAIL_SMTP_PORT = "mail-smtp-port";
    private static final String ARG_MAIL_SMTP_CONNECTION_TIMEOUT = "mail-smtp-connection-timeout";
    private static final String ARG_MAIL_SMTP_TIMEOUT = "mail-smtp-timeout";
    private static final String ARG_DB_PATH = "db-path";
    private static final String ARG_SETTINGS_TTL = "settings-ttl";

    private static final int DEFAULT_POOL_SIZE = 10;
    private static final int DEFAULT_QUEUE_SIZE = 20;
    private static final int DEFAULT_STATS_UPDATE_SEC = 60;
    /**
     * Minimum gap between two mailbox-count checks made by the license provider; 60 000 ms is one
     * minute.
     */
    private static final long COUNT_CHECK_INTERVAL_MS = 60_000L;
    /**
     * Seconds that cached settings stay valid; converted to milliseconds before the caching reader
     * is built, so 45 becomes 45 000.
     */
    private static final int DEFAULT_SETTINGS_TTL_SEC = 45;

    public static void main(String[] args)
    {
        // Shared registry that every service below is put into and that handlers read back by
        // class.
        IContext context = Context.getInstance();

        try
        {
            CommandLineParser cmdLineParser = new CommandLineParser(
                    args,
                    new String[]{
                            ARG_MILTER_PORT,
                            ARG_POOL_SIZE,
                            ARG_QUEUE_SIZE,
                            ARG_STATS_UPDATE,
                            ARG_MAIL_SMTP_HOST,
                            ARG_MAIL_SMTP_PORT,
                            ARG_MAIL_SMTP_CONNECTION_TIMEOUT,
                            ARG_MAIL_SMTP_TIMEOUT,
                            ARG_DB_PATH,
                            ARG_SETTINGS_TTL
                    });
            CommandLineArgs cmdLineArgs = cmdLineParser.proceed();

            String installDirPath = System.getProperty("installdir");
            // Both startup checks print to stdout as well as the log and return from main before
            // anything is built, so a missing value leaves no milter running.
            if (StringUtils.isBlank(installDirPath))
            {
                System.out.println("-Dinstalldir property missing.");
                log.info("-Dinstalldir property missing.");
                return;
            }

            if (!cmdLineArgs.containsKey(ARG_MILTER_PORT))
            {
                System.out.println(String.format("-%s argument missing.", ARG_MILTER_PORT));
                log.info("-{} argument missing.", ARG_MILTER_PORT);
                return;
            }

            ZrEnvContext envContext = new ZrEnvContext(installDirPath);
            log.info("-------------------------------------------------------");
            log.info(String.format("   %s (milter)", envContext.getAppName()));
            log.info(String.format("   Version %s", envContext.getAppVersion().toString(3)));
            log.info("-------------------------------------------------------");

            // ObjectMapper and IEnvContext must be in the context before LicenseManager is built,
            // because its constructor throws when either is absent.
            context.put(IEnvContext.class, envContext);
            context.put(BufferedReadFileToString.class, new BufferedReadFileToString());
            context.put(ObjectMapper.class, StoreObjectMapper.create());

            Path databasePath = resolveDatabasePath(cmdLineArgs, installDirPath);
            log.info("Using zr database at {}", databasePath);
            // The database's parent folder is created before the data source opens the file, and
            // migrations run before any reader or logger uses the schema.
            Files.createDirectories(databasePath.toAbsolutePath().getParent());
            DataSource dataSource = ZrDataSourceFactory.create(databasePath);
            ZrMigrations.migrate(dataSource);
            context.put(DataSource.class, dataSource);

            registerSettingsProvider(context, dataSource, cmdLineArgs, installDirPath);
            // Directory services are registered before the license step because that step reads
            // ISyncedMailboxCounter back from the context.
            registerDirectoryServices(context, dataSource);
            registerLicenseProviderAndResolveLicense(context);
            context.put(IMessageLogger.class, new SqliteMessageLogger(dataSource, Path.of(envContext.getAppDiagnosticLogsDirPath())));

            registerThresholdProtector(context, dataSource);

            // register message sender
            context.put(SendMessageService.class, new SmtpSendMessageService());

            // register milter stats box
            context.put(IMilterStats.class, milterStats(envContext, cmdLineArgs));

            // register mailcap content handlers
            configureMailcap();

            configureMailSystemProperties(cmdLineArgs);

            context.put(CommandLineArgs.class, cmdLineArgs);

            // get other arguments and setup milter handler
            int milterPort = Integer.parseInt(cmdLineArgs.get(ARG_MILTER_PORT));
            // A non-numeric milter port has no fallback: parseInt throws and the outer catch ends
            // startup, whereas a bad pool or queue size falls back to 10 or 20.
            int poolSize = intArg(cmdLineArgs, ARG_POOL_SIZE, DEFAULT_POOL_SIZE);
            int queueSize = intArg(cmdLineArgs, ARG_QUEUE_SIZE, DEFAULT_QUEUE_SIZE);

            // The anonymous subclass returns a new MilterHandler over the same context on each
            // getHandler call, so handlers share the registered services.
            MilterHandlerFactory factory = new MilterHandlerFactory(context, milterPort, poolSize, queueSize)
            {
                @Override
                protected JilterHandler getHandler()
                {
                    return new MilterHandler(context);
                }
            };
            factory.run();
        }
        catch (Exception e)
        {
            // Startup failures such as a bad milter port or a failed migration end here; stderr
            // gets only a pointer, and the stack trace goes to the log.
            System.err.println("Error occurred! Check milter logs.");
            log.error(e.getMessage(), e);
        }
    }

    /**
     * ZrPaths combines the install dir with the optional db-path argument.
     */
    private static Path resolveDatabasePath(CommandLineArgs cmdLineArgs, String installDirPath)
    {
        return ZrPaths.databasePath(installDirPath, cmdLineArgs.get(ARG_DB_PATH));
    }

    private static void registerSettingsProvider(IContext context, DataSource dataSource,
                                                 CommandLineArgs cmdLineArgs, String installDirPath)
    {
        SqlitePostfixMilterSettingsReader reader = new SqlitePostfixMilterSettingsReader(dataSource,
                context.getAs(ObjectMapper.class),
                ZrPaths.attachmentsDirPath(installDirPath));
        // Example: settings-ttl 30 gives 30 000 ms, and an absent or unparseable value gives 45
        // 000 ms.
        long ttlMillis = intArg(cmdLineArgs, ARG_SETTINGS_TTL, DEFAULT_SETTINGS_TTL_SEC) * 1000L;
        CachingPostfixMilterSettingsReader cachingReader = new CachingPostfixMilterSettingsReader(reader, ttlMillis);
        // Reading once before registering loads the settings at startup instead of on the first
        // message.
        cachingReader.get();
        context.put(IPostfixMilterSettingsProvider.class, cachingReader);
    }

    private static void registerLicenseProviderAndResolveLicense(IContext context)
    {
        LicenseManager licenseManager = new LicenseManager(context,
                new LicenseIdService(context, new LicenseIdGenerator()),
                LicenseTargetType.USER);
        // Resolves the license once at startup, creating a demo key if no file exists, and logs
        // either "valid" or the reason it is invalid.
        ILicense license = licenseManager.getLicense();
        ILicenseValid licenseValid = license.getLicenseValid();
        log.info("License: {}", licenseValid.getValue() ? "valid" : licenseValid.getReason());

        ISyncedMailboxCounter counter = context.getAs(ISyncedMailboxCounter.class);
        // Baseline mailbox count taken now; the provider compares later counts against it.
        AtomicInteger validatedCount = new AtomicInteger(counter.syncedMailboxes());
        AtomicLong lastCountCheck = new AtomicLong(System.currentTimeMillis());
        // On each call the provider rechecks the synced mailbox count, but at most once per 60 s;
        // within that window it skips straight to getLicense.
        context.put(ILicenseProvider.class, (ILicenseProvider) () ->
        {
            long now = System.currentTimeMillis();
            if (now - lastCountCheck.get() >= COUNT_CHECK_INTERVAL_MS)
            {
                lastCountCheck.set(now);
                int synced = counter.syncedMailboxes();
                // getAndSet stores the new count and returns the old one. For example, 40 before
                // and 42 now differ, so the license is reread and validation runs again; an
                // unchanged count skips the reread.
                if (validatedCount.getAndSet(synced) != synced)
                {
                    ILicenseValid valid = licenseManager.rereadLicense().getLicenseValid();
                    log.info("Synced mailboxes now {}, license {}", synced,
                            valid.getValue() ? "valid" : "not valid: " + valid.getReason());
                }
            }
            // Returned on every call; getLicense itself parses the file again only when its
            // modification time has changed.
            return licenseManager.getLicense();
        });
    }

    private static void registerThresholdProtector(IContext context, DataSource dataSource)
    {
        SqliteThresholdStorage thresholdStorage = new SqliteThresholdStorage(dataSource);
        ThresholdOrphansRemover thresholdOrphansRemover = new ThresholdOrphansRemover(context);
        // Stored thresholds pass through the orphans remover and are written back before the
        // protector is built, so the protector starts from the cleaned set.
        thresholdStorage.save(thresholdOrphansRemover.removeOrphans(thresholdStorage.load()));
        context.put(ThresholdProtector.class, new ThresholdProtector(context, thresholdStorage));
    }

    private static void registerDirectoryServices(IContext context, DataSource dataSource)
    {
        ZrDirectoryServiceCacheQueryService cacheQueryService =
                new ZrDirectoryServiceCacheQueryService(dataSource);
        context.put(DirectoryServiceCacheQueryService.class, cacheQueryService);
        // countUsers serves as the synced mailbox count that the license provider polls.
        context.put(ISyncedMailboxCounter.class, (ISyncedMailboxCounter) cacheQueryService::countUsers);
    }

    private static IMilterStats milterStats(IEnvContext envContext, CommandLineArgs cmdLineArgs)
    {
        int statsUpdateSec = intArg(cmdLineArgs, ARG_STATS_UPDATE, DEFAULT_STATS_UPDATE_SEC);
        // The stats interval comes from stats-update-time, with 60 seconds when it is absent or
        // unparseable.
        return new MilterStats(envContext.getAppDiagnosticLogsDirPath(), statsUpdateSec);
    }

    private static void configureMailcap()
    {
        // Adds JavaMail content handlers to the default command map so bodies of these MIME types
        // can be read as content objects; the cast requires the default map to be a
        // MailcapCommandMap.
        MailcapCommandMap mailcapCommandMap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        mailcapCommandMap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mailcapCommandMap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mailcapCommandMap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mailcapCommandMap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mailcapCommandMap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mailcapCommandMap);
    }

    static void configureMailSystemProperties(CommandLineArgs cmdLineArgs)
    {
        // Set before any mail session reads them. Multiparts with a missing end boundary and
        // multiparts with no parts are accepted rather than failing to parse. Headers are read and written as UTF-8.
        System.setProperty("mail.mime.allowutf8", "true");
        System.setProperty("mail.mime.multipart.ignoremissingendboundary", "true");
        System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "false");
        System.setProperty("mail.mime.multipart.allowempty", "true");
        // SMTP settings are set only when given, so JavaMail defaults stay in effect otherwise.
        setMailSystemProperty(cmdLineArgs, ARG_MAIL_SMTP_HOST, "mail.smtp.host");
        setMailSystemProperty(cmdLineArgs, ARG_MAIL_SMTP_PORT, "mail.smtp.port");
        setMailSystemProperty(cmdLineArgs, ARG_MAIL_SMTP_CONNECTION_TIMEOUT, "mail.smtp.connectiontimeout");
        setMailSystemProperty(cmdLineArgs, ARG_MAIL_SMTP_TIMEOUT, "mail.smtp.timeout");
    }

    private static void setMailSystemProperty(CommandLineArgs cmdLineArgs, String argName, String propertyName)
    {
        // Skips an argument that is absent or blank.
        if (!(cmdLineArgs.containsKey(argName) && !StringUtils.isBlank(cmdLineArgs.get(argName))))
            return;
        System.setProperty(propertyName, cmdLineArgs.get(argName));
        log.info("{}: {}", propertyName, System.getProperty(propertyName));
    }

    /**
     * An absent argument gives the default; for example, a pool-size of abc logs the parse error
     * and returns 10.
     */
    private static int intArg(CommandLineArgs cmdLineArgs, String name, int defaultValue)
    {
        if (!cmdLineArgs.containsKey(name))
            return defaultValue;
        try
        {
            int value = Integer.parseInt(cmdLineArgs.get(name));
            log.info(String.format("-%s: %d", name, value));
            return value;
        }
        catch (NumberFormatException ex)
        {
            log.error(ex.getMessage());
            return defaultValue;
        }
    }
}
