/*
 * Builds analytics configuration and turns queued events into compressed report payloads. A
 * builder made from a Context collects per-type collection URLs through setCollectUrl, which
 * accepts only URLs whose host hashes to an entry in HashUtils.whitelistHashes; create then
 * installs those configs into shared singletons and records the app id. A builder made from an
 * event list instead has create route its events to sendEvents. sendEvents splits them into
 * batches of up to 500, drops expired events and backs up the rest, then attaches a work key,
 * header, device and environment data and hands the result to a worker executor. Much of this
 * state lives in shared singletons (SdkConfigManager's sdkInfo, WorkKeyHandler.instance,
 * DeviceInfoReader), where values read from preferences or the device are cached for later
 * batches.
 */
package analytics.event;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.URLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compress.Compressor;
import instance.AnalyticsInstance;
import keystore.KeyStoreCrypto;
import logging.Logger;
import random.RandomUtils;
import util.HashUtils;

/**
 * Each constructor sets a mode, and the four untyped fields hold different kinds of data per mode,
 * so every method casts them according to which constructor built the object.
 */
public class EventReportBuilder {
    /**
     * 0 from the Context constructor, 1 from the event-list constructor; create switches on it.
     */
    public final int mode;
    /**
     * The application Context in mode 0; in mode 1 the strTag string, which sendEvents copies into
     * EnvInfo.extraInfo.
     */
    public Object context;
    /**
     * The "maint" TypeConfig in mode 0; in mode 1 the type string that create passes to
     * sendEvents.
     */
    public Object maintConfig;
    /**
     * The "oper" TypeConfig in mode 0; in mode 1 the list of events to report.
     */
    public Object operConfig;
    /**
     * The app id to register in mode 0; in mode 1 it acts as the tag, compared with
     * "_default_config_tag" in create and passed to sendEvents as the tag.
     */
    public String appId;

    /**
     * A null context leaves this.context null, and create then only logs a warning.
     */
    public EventReportBuilder(Context context) {
        this.mode = 0;
        if (context != null) {
            // The application context is stored, not the context passed in, so the builder does
            // not keep the caller's component context.
            this.context = context.getApplicationContext();
        }
        // Both configs are fresh TypeConfig objects that setCollectUrl fills in before create
        // reads them.
        this.operConfig = new TypeConfig();
        this.maintConfig = new TypeConfig();
    }

    /**
     * Mode 1 builder: create treats appId as the tag and typePrivacy as the event type, and strTag
     * ends up as the extra info of each payload.
     */
    public EventReportBuilder(List<Event> lstEventObject, String appId, String typePrivacy,
                              String strTag) {
        this.mode = 1;
        this.operConfig = lstEventObject;
        this.appId = appId;
        this.maintConfig = typePrivacy;
        this.context = strTag;
    }


    /**
     * Stores a collection URL for type 0 (oper config) or type 1 (maint config) only if its host
     * passes the whitelist; otherwise an empty string is stored instead. The config fields are
     * cast to TypeConfig, so this needs a builder from the Context constructor. Returns this for
     * chaining.
     */
    public EventReportBuilder setCollectUrl(int type, String collectURL) {
        Logger.info("hmsSdk", "Builder.setCollectURL(int type,String collectURL) is execute.TYPE : " + type);

        // Becomes true only when some whitelist entry matches the hash of the whole host, or the
        // hash of its last two labels with an allowed subdomain prefix.
        boolean isWhitelisted = false;
        String[] whitelistHashes = HashUtils.whitelistHashes;
        // Each entry is a hash, so the host and root domain are hashed with HashUtils.hash and
        // compared rather than matched as text.
        for (String whitelistHash : whitelistHashes) {
            String host;

            // Get hostname
            if (TextUtils.isEmpty(collectURL)) {
                Logger.info("hmsSdk", "url is null");
                host = null;
            } else {
                try {
                    if (URLUtil.isNetworkUrl(collectURL) && !collectURL.toLowerCase(Locale.US).startsWith("http:")) {
                        URI uri = new URI(collectURL);
                        host = uri.getHost();
                    } else {
                        host = null;
                        Logger.warn("hmsSdk", "url don't starts with https");
                    }
                } catch (URISyntaxException e) {
                    host = null;
                    Logger.warn("hmsSdk", "getHostByURI error : " + e.getMessage());
                }
            }
            // An empty, non-https or malformed URL has no host, so every entry is skipped and the
            // URL ends up cleared.
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(whitelistHash)) {
                Logger.warn("hmsSdk", "url or whitelistHash is null");
                continue;
            }

            // Get rootDomain
            String rootDomain = null;
            if (TextUtils.isEmpty(host)) {
                Logger.info("hmsSdk", "url is null");
            } else {
                // Keeps the last two dot-separated labels: "api.eu.example.com" gives
                // "example.com", while a single-label host such as "localhost" gives "", which is
                // skipped below.
                String[] domainNames = host.split("\\.");
                if (domainNames.length < 2) {
                    rootDomain = "";
                } else {
                    StringBuffer rs = new StringBuffer();
                    rs.append(domainNames[domainNames.length - 2]);
                    // The loop runs exactly once (i = 1) and appends the final label after the
                    // dot.
                    for (int i = 1; i < 2; i++) {
                        rs.append(".");
                        rs.append(domainNames[domainNames.length - 2 + i]);
                    }
                    rootDomain = rs.toString();
                }
            }
            if (TextUtils.isEmpty(rootDomain)) {
                Logger.warn("hmsSdk", "get urlLastNStr is null");
                continue;
            }

            // Compare the whole host
            boolean isEncodeEqualHashList = whitelistHash.equals(HashUtils.hash(host));
            // A match on the full host's hash accepts the URL at once.
            if (isEncodeEqualHashList) {
                isWhitelisted = true;
                break;
            }

            // Get a sub-domain
            if (!whitelistHash.equals(HashUtils.hash(rootDomain))) {
                // When neither the host nor its root domain matches this entry, the next entry is
                // tried.
                continue;
            }
            // Host "api.example.com" with root "example.com" leaves subDomain "api.", which ends
            // with a dot and holds only letters, digits, dots and hyphens, so it is accepted. A
            // host equal to its root leaves "", which fails the dot check.
            try {
                String subDomain = host.substring(0, host.length() - rootDomain.length());
                if (subDomain.endsWith(".")) {
                    isWhitelisted = subDomain.matches("^[A-Za-z0-9.-]+$");
                    if (isWhitelisted) {
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Logger.warn("hmsSdk", "IndexOutOfBoundsException" + e.getMessage());
            } catch (Exception e) {
                Logger.warn("hmsSdk", "Exception : " + e.getMessage());
            }
        }
        // A URL that fails the whitelist still overwrites the stored value for its type, as an
        // empty string.
        if (!isWhitelisted) {
            collectURL = "";
        }


        // Type 0 sets the oper config and type 1 the maint config; any other type only logs and
        // leaves both unchanged.
        switch (type) {
            case 0:
                ((TypeConfig) this.operConfig).collectUrl = collectURL;
                break;
            case 1:
                ((TypeConfig) this.maintConfig).collectUrl = collectURL;
                break;
            default:
                Logger.notice("hmsSdk", "Builder.setCollectURL(int type,String collectURL): invalid type!");
                break;
        }

        return this;
    }


    /**
     * In mode 0 installs this builder's configs and initializes shared managers; in mode 1 sends
     * the stored events through sendEvents.
     */
    public void create() {
        switch (this.mode) {
            case 0:
                if (this.context == null) {
                    Logger.warn("hmsSdk", "analyticsConf create(): context is null,create failed!");
                } else {
                    Logger.info("hmsSdk", "Builder.create() is execute.");

                    // A new instance under tag "_hms_config_tag" receives new TypeConfig objects
                    // built from the builder's oper and maint configs.
                    AnalyticsInstance instance = new AnalyticsInstance("_hms_config_tag", 5);
                    TypeConfig operConf = new TypeConfig((TypeConfig) this.operConfig);
                    Logger.info("hmsSdk", "HiAnalyticsInstanceImpl.setOperConf() is executed.TAG: " + instance.tag);
                    instance.config.operConfig = operConf;
                    TypeConfig maintConf = new TypeConfig((TypeConfig) this.maintConfig);
                    Logger.info("hmsSdk", "HiAnalyticsInstanceImpl.setMaintConf() is executed.TAG : " + instance.tag);
                    instance.config.maintConfig = maintConf;

                    // Initialize the data manager once
                    DataManager dataManager = DataManager.getInstance();
                    // Whether DataManager already has a context is checked and set inside
                    // DataManager.lock, so among concurrent create calls only one performs the
                    // first-time setup below.
                    Context appContext = (Context) this.context;
                    boolean alreadyInitialized;
                    synchronized (DataManager.lock) {
                        alreadyInitialized = dataManager.context != null;
                        if (alreadyInitialized) {
                            Logger.notice("hmsSdk", "DataManager already initialized.");
                        } else {
                            dataManager.context = appContext;
                        }
                    }
                    // Only the call that set DataManager's context fills in the SDK context and
                    // package name, so later creates keep the first caller's values;
                    // DeviceInfoReader's context is set only if it is still null.
                    if (!alreadyInitialized) {
                        SdkConfigManager.getInstance().sdkInfo.context = dataManager.context;
                        SdkConfigManager.getInstance().sdkInfo.packageName = appContext.getPackageName();
                        DeviceInfoReader deviceInfoReader = DeviceInfoReader.getInstance();
                        if (deviceInfoReader.context == null) {
                            deviceInfoReader.context = appContext;
                        }
                    }

                    ContextManager contextManager = ContextManager.getInstance();
                    Context managerContext = (Context) this.context;
                    // The same once-only pattern under the ContextManager's lock: Initializer.init
                    // runs only for the first context stored there.
                    synchronized (contextManager.lock) {
                        if (contextManager.context == null) {
                            contextManager.context = managerContext;
                            Initializer.getInstance().init(managerContext);
                        }
                    }

                    // This is replaced on every create, so the last builder's config wins.
                    InstanceHolder.shared.instance = instance;

                    // Set the app id, falling back to the package name
                    DataManager appIdManager = DataManager.getInstance();
                    // Resolves the app id: an empty id, or one failing the pattern below, falls
                    // back to the package name of DataManager's context. If DataManager has no
                    // context, no app id is stored.
                    String appIdValue = this.appId;
                    Logger.info("hmsSdk", "HiAnalyticsDataManager.setAppid(String appid) is execute.");
                    Context managerAppContext = appIdManager.context;
                    if (managerAppContext == null) {
                        Logger.error("hmsSdk", "sdk is not init");
                    } else {
                        String packageName = managerAppContext.getPackageName();
                        if (TextUtils.isEmpty(appIdValue)) {
                            Logger.notice("hmsSdk", "checkStrParameter() Parameter verification failure! Parameter:appID");
                            appIdValue = packageName;
                        } else {
                            // The pattern needs a first character that is a letter, digit or
                            // underscore, then up to 255 letters, digits, dots, spaces,
                            // underscores or hyphens, so 1 to 256 characters: "my.app-1" passes,
                            // while "-app" or "app#1" falls back to the package name.
                            boolean isValid = false;
                            if (TextUtils.isEmpty(appIdValue)) {
                                Logger.notice("hmsSdk", "checkString() Parameter is null! Parameter:" + "appID");
                            } else if (Pattern.compile("[a-zA-Z0-9_][a-zA-Z0-9. _-]{0,255}").matcher(appIdValue).matches()) {
                                isValid = true;
                            } else {
                                Logger.notice("hmsSdk", "checkString() Parameter verification failure! Parameter:" + "appID");
                            }
                            if (!isValid) {
                                appIdValue = packageName;
                            }
                        }
                        SdkConfigManager.getInstance().sdkInfo.appId = appIdValue;
                    }
                }
                break;
            default:
                // For the default tag, events are split by their own type field and sent as four
                // groups in the order oper, maint, preins, diffprivacy; for other tags the whole
                // list is sent with the stored type.
                if ("_default_config_tag".equals(this.appId)) {
                    List<Event> defaultEvents = (List<Event>) this.operConfig;
                    List<Event> operEvents = new ArrayList<>();
                    List<Event> maintEvents = new ArrayList<>();
                    List<Event> preinsEvents = new ArrayList<>();
                    List<Event> diffPrivacyEvents = new ArrayList<>();
                    for (Event event : defaultEvents) {
                        String eventType = event.type;
                        // An event with no type counts as oper; a type outside the four known ones
                        // is dropped without a log.
                        if (TextUtils.isEmpty(eventType) || "oper".equals(eventType)) {
                            operEvents.add(event);
                        } else if ("maint".equals(eventType)) {
                            maintEvents.add(event);
                        } else if ("preins".equals(eventType)) {
                            preinsEvents.add(event);
                        } else if ("diffprivacy".equals(eventType)) {
                            diffPrivacyEvents.add(event);
                        }
                    }
                    this.sendEvents(operEvents, "oper", "_default_config_tag");
                    this.sendEvents(maintEvents, "maint", "_default_config_tag");
                    this.sendEvents(preinsEvents, "preins", "_default_config_tag");
                    this.sendEvents(diffPrivacyEvents, "diffprivacy", "_default_config_tag");
                } else {
                    // Here maintConfig holds the type string and appId the tag, as set by the list
                    // constructor.
                    this.sendEvents((List) this.operConfig, (String) this.maintConfig, this.appId);
                }

                break;
        }
    }

    /**
     * Processes events in batches of 500. Each batch gets its own session id and loses its expired
     * events, and may be backed up. It is then queued either as an upload or, when no work key is
     * available, as pending events. An empty list returns at once. this.context is cast to String,
     * so a builder from the list constructor is expected.
     */
    public void sendEvents(List<Event> events, String type, String tag) {
        if (events.isEmpty()) {
            return;
        }
        int loadSize = 500;// events per batch
        // One extra batch is always counted: 1200 events give 3 batches (0-500, 500-1000,
        // 1000-1200), and exactly 1000 events also give 3, the last being an empty sublist that
        // only logs "No data to report handler".
        int times = (events.size() / loadSize) + 1;
        for (int i = 0; i < times; i++) {
            int fromIndex = i * loadSize;
            int toIndex = Math.min(events.size(), fromIndex + loadSize);
            // subList is a view of the caller's list, so that list must not be structurally
            // changed while the batch is processed.
            List<Event> handlerEvents = events.subList(fromIndex, toIndex);
            String sessionId = "";
            sessionId = UUID.randomUUID().toString();
            // A random UUID without hyphens (32 hex characters), used in the backup key, as the
            // header request id and as the task session id.
            sessionId = sessionId.replace("-", "");

            // 1 handle expired data
            long currentTime = System.currentTimeMillis();
            TypeConfig config = ConfigUtils.getConfig(tag, type);
            // Age limit in ms. cacheDays defaults to 7 when there is no config.
            long dataInvalidTime = (config != null ? config.cacheDays : 7) * DateUtils.DAY_IN_MILLIS;
            // Example: cacheDays 7 gives 604,800,000 ms, so an event stamped 8 days ago is dropped
            // and one stamped 6 days ago is kept.
            List<Event> validEvents = new ArrayList<>();
            for (Event event : handlerEvents) {
                boolean isTimeExpired = true;
                String time = event.time;
                // event.time is a millisecond timestamp as text; an empty or non-numeric value
                // leaves isTimeExpired true, so that event is dropped. A time in the future gives
                // a negative age and is kept.
                if (!TextUtils.isEmpty(time)) {
                    try {
                        isTimeExpired = currentTime - Long.parseLong(time) <= dataInvalidTime ? false : true;
                    } catch (NumberFormatException e) {
                        Logger.notice("hmsSdk", "isTimeExpired(): Data type conversion error : number format !");
                    }
                }
                if (!isTimeExpired) {
                    validEvents.add(event);
                }
            }

            // If every event in the batch expired, nothing is backed up or sent for it.
            if (validEvents.size() > 0) {
                // 2 data package and encrypt
                String context = (String) this.context;
                // A fixed per-type path is appended to the configured base URL. preins gets no URL
                // but still passes the check below, while any other unknown type is stopped there.
                String url;
                TypeConfig urlConfig = ConfigUtils.getConfig(tag, type);
                if (urlConfig != null) {
                    url = urlConfig.collectUrl;
                } else {
                    url = "";
                }
                // With no config or an empty collectUrl, url is "" and the batch stops below
                // unless the type is preins.
                if (TextUtils.isEmpty(url)) {
                    Logger.printf("hmsSdk", "No report address,TAG : %s,TYPE: %s ", tag, type);
                    url = "";
                } else if ("oper".equals(type)) {
                    url = "{url}/common/hmshioperqrt".replace("{url}", url);
                } else if ("maint".equals(type)) {
                    url = "{url}/common/hmshimaintqrt".replace("{url}", url);
                } else if ("diffprivacy".equals(type)) {
                    url = "{url}/common/common2".replace("{url}", url);
                } else {
                    url = "";
                }
                // preins goes on with an empty url, which is only passed to UploadTask.
                if (!TextUtils.isEmpty(url) || "preins".equals(type)) {
                    // 2.1 backup data
                    if (!("_hms_config_tag".equals(tag) || "_openness_config_tag".equals(tag))) {
                        // Batches of the two config tags are not backed up. Other batches are
                        // written to the "backup_event" preferences under a key built from tag,
                        // type and session id, unless StorageChecker reports the store over 5 *
                        // 1024 * 1024 = 5,242,880 bytes. In that case the backup is skipped but
                        // the batch is still sent.
                        boolean isReachMax = StorageChecker.isOverSize(ConfigUtils.getContext(), "backup_event", 5 * 1024 * 1024);
                        if (isReachMax) {
                            Logger.debug("hmsSdk", "backup file reach max limited size, discard new event ");
                        } else {
                            JSONArray jsonArray = new JSONArray();
                            for (Event event : validEvents) {
                                JSONObject ev;
                                try {
                                    // An event that fails to serialize is left out of the backup
                                    // only; it stays in validEvents and is still sent.
                                    ev = event.toJson();
                                } catch (JSONException e) {
                                    ev = null;
                                    Logger.info("hmsSdk", "handleEvents: json error,Abandon this data");
                                }
                                if (ev != null) {
                                    jsonArray.put(ev);
                                }
                            }
                            String spKey = ConfigUtils.buildSpKey(tag, type, sessionId);
                            Logger.info("hmsSdk", "Update data cached into backup,spKey: " + spKey);
                            SpUtils.putString(ConfigUtils.getContext(), "backup_event", spKey, jsonArray.toString());
                        }
                    }
                    // 2.2 send data
                    Logger.info("hmsSdk", "generate UploadData");
                    UploadData uploadData = null;

                    Logger.info("hmsSdk", "generate UploadData EventModelHandlerBase");
                    // workKeyCreateTime is read before any rotation below, so the decisions use
                    // the key's age at the start of this batch.
                    WorkKeyHandler workkey = WorkKeyHandler.instance;
                    long workKeyCreateTime = workkey.workKey.createTime;
                    String mark = "";
                    String pubKey = "";
                    // The key version, public key, interval and last-update time are each read
                    // from sdkInfo first and, when empty there, from the "Privacy_MY" preferences,
                    // then cached back into sdkInfo. An empty preference value stays empty and is
                    // looked up again next time.
                    String kId = SdkConfigManager.getInstance().sdkInfo.publicKeyVersion;
                    if (TextUtils.isEmpty(kId)) {
                        kId = SpUtils.getString(ConfigUtils.getContext(), "Privacy_MY", "public_key_version", "");
                        SdkConfigManager.getInstance().sdkInfo.publicKeyVersion = kId;
                    }
                    // cache priority
                    if ("maint".equals(type)) {
                        // maint uses its own public key; every other type, including preins and
                        // diffprivacy, uses the oper key. Stored keys are decrypted with
                        // KeyStoreCrypto before being cached.
                        pubKey = SdkConfigManager.getInstance().sdkInfo.maintPublicKey;
                        if (TextUtils.isEmpty(pubKey)) {
                            mark = SpUtils.getString(ConfigUtils.getContext(), "Privacy_MY", "public_key_maint", "");
                            pubKey = KeyStoreCrypto.decrypt("HiAnalytics_Sdk_Public_Sp_Key", mark);
                            SdkConfigManager.getInstance().sdkInfo.maintPublicKey = pubKey;
                        }
                    } else {
                        pubKey = SdkConfigManager.getInstance().sdkInfo.operPublicKey;
                        if (TextUtils.isEmpty(pubKey)) {
                            mark = SpUtils.getString(ConfigUtils.getContext(), "Privacy_MY", "public_key_oper", "");
                            pubKey = KeyStoreCrypto.decrypt("HiAnalytics_Sdk_Public_Sp_Key", mark);
                            SdkConfigManager.getInstance().sdkInfo.operPublicKey = pubKey;
                        }
                    }

                    // The key counts as expired when it or its version is missing, when the
                    // interval or last-update time is missing or not numeric, or when the
                    // milliseconds elapsed since the last-update time exceed the stored interval
                    // value.
                    boolean isPubKeyExpire = true;
                    if (TextUtils.isEmpty(pubKey) || TextUtils.isEmpty(kId)) {
                        isPubKeyExpire = true;
                    } else {
                        String interVal = SdkConfigManager.getInstance().sdkInfo.publicKeyTimeInterval;
                        if (TextUtils.isEmpty(interVal)) {
                            interVal = SpUtils.getString(ConfigUtils.getContext(), "Privacy_MY", "public_key_time_interval", "");
                            SdkConfigManager.getInstance().sdkInfo.publicKeyTimeInterval = interVal;
                        }
                        String time = SdkConfigManager.getInstance().sdkInfo.publicKeyTimeLast;
                        if (TextUtils.isEmpty(time)) {
                            time = SpUtils.getString(ConfigUtils.getContext(), "Privacy_MY", "public_key_time_last", "");
                            SdkConfigManager.getInstance().sdkInfo.publicKeyTimeLast = time;
                        }
                        if (TextUtils.isEmpty(interVal) || TextUtils.isEmpty(time)) {
                            isPubKeyExpire = true;
                        } else {
                            try {
                                int interValDay = Integer.parseInt(interVal);
                                long timeInt = Long.parseLong(time);
                                long now = System.currentTimeMillis();
                                isPubKeyExpire = now - timeInt > interValDay ? true : false;
                            } catch (NumberFormatException e) {
                                Logger.error("GetPublicKey", "checkCachePubKey NumberFormatException :" + e.getMessage());
                                isPubKeyExpire = true;
                            }
                        }
                    }

                    // An expired key starts a PublicKeyTask on the key executor and is not used
                    // for this batch, so no work key is created or rotated now; an existing
                    // encrypted work key can still be used below.
                    if (isPubKeyExpire) {
                        PublicKeyTask task = new PublicKeyTask(tag, type);
                        TaskExecutor.keyExecutor.execute(task);
                        pubKey = null;
                    }
                    if (TextUtils.isEmpty(pubKey)) {
                        Logger.error("WorkKeyHandler", "get rsa pubkey config error");
                    } else {
                        // A work key is a random 16-character string encrypted with the RSA public
                        // key. It is created when none exists (createTime 0) and replaced once
                        // older than 43,200,000 ms, otherwise kept. Raw and encrypted forms go
                        // into the shared WorkKeyHandler state that later batches read.
                        long updateKeyInterval = 43200000L;// the update interval is at least 12 hours
                        long now = System.currentTimeMillis();
                        WorkKeyHandler.WorkKey workKeyInfo;
                        String rawWorkKey;
                        String workKey;
                        if (workKeyCreateTime == 0) // first work key
                        {
                            rawWorkKey = RandomUtils.randomString(16);
                            workKey = RsaCipher.encrypt(pubKey, rawWorkKey);
                            workKeyInfo = workkey.workKey;
                            workKeyInfo.createTime = now;
                            workKeyInfo.rawKey = rawWorkKey;
                            workKeyInfo.encryptedKey = workKey;
                        } else if (now - workKeyCreateTime > updateKeyInterval) {
                            rawWorkKey = RandomUtils.randomString(16);
                            workKey = RsaCipher.encrypt(pubKey, rawWorkKey);
                            workKeyInfo = workkey.workKey;
                            workKeyInfo.createTime = now;
                            workKeyInfo.rawKey = rawWorkKey;
                            workKeyInfo.encryptedKey = workKey;
                        }
                    }

                    // This checks the shared work key, not this batch's pubKey, so a key from an
                    // earlier batch still allows an upload while the public key is being
                    // refreshed.
                    if (TextUtils.isEmpty(WorkKeyHandler.instance.workKey.encryptedKey)) {
                        Logger.notice("hmsSdk", "event chifer is empty");
                    } else {
                        // Without an encrypted work key, uploadData stays null and the batch goes to
                        // PendingEventsTask instead of being uploaded.
                        uploadData = new UploadData(WorkKeyHandler.instance.workKey.rawKey);
                    }

                    if (uploadData != null) {
                        // The header carries the RSA-encrypted work key, while UploadData was
                        // built with the raw key.
                        String cipherKey = WorkKeyHandler.instance.workKey.encryptedKey;
                        // Read header fields
                        EventHeader header = new EventHeader();
                        header.cipher = cipherKey;// cipher
                        header.appId = ConfigUtils.getAppId();// appid
                        header.tag = tag;//tag
                        header.requestId = sessionId;//sessionid
                        header.serviceId = new StringBuffer("hmshi").append(type).append("qrt").toString();//type
                        DeviceInfoReader deviceInfoReader = DeviceInfoReader.getInstance();
                        TypeConfig conf = ConfigUtils.getConfig(tag, type);
                        // Without a config for the tag and type, uuidEnabled defaults to true.
                        String uuid = deviceInfoReader.getUuid(conf != null ? conf.uuidEnabled : true);
                        long ts = System.currentTimeMillis();
                        // The app id, uuid and timestamp are joined and hashed: app id "app", uuid
                        // "u1" and ts 1000 hash the string "appu11000". The same ts is sent as the
                        // header timestamp.
                        String checksum = HashUtils.hash(ConfigUtils.getAppId() + uuid + ts);
                        header.timestamp = String.valueOf(ts);
                        header.checksum = checksum;//checkSum
                        uploadData.header = header;

                        // Read device fields
                        DeviceInfo deviceInfo = new DeviceInfo();
                        String androidId = "";

                        DeviceInfoReader.getInstance();
                        String androidIdTmp;
                        // Both values of the conditional are empty, so this branch is always
                        // taken: androidId becomes null when getConfigByType returns a config, and
                        // "" when it returns null.
                        if (TextUtils.isEmpty(ConfigUtils.getConfigByType(tag, type) != null ? null : "")) {
                            androidIdTmp = ConfigUtils.getConfigByType(tag, type) != null ? null : "";
                        } else {
                            Logger.info("hmsSdk", "getAndroidId(): to getConfigByType()");
                            ConfigUtils.getConfigByType(tag, type);
                            androidIdTmp = androidId;
                        }
                        androidId = androidIdTmp;
                        deviceInfo.androidId = androidId;//androidID

                        // Read device coexistence fields

                        DeviceInfoReader.getInstance();
                        DeviceInfoReader.DeviceIdReader idReader = new DeviceInfoReader.DeviceIdReader(tag, type);
                        DeviceId deviceId = null;
                        DeviceIdType emptyType = DeviceIdType.EMPTY;
                        DeviceIdType udidType = DeviceIdType.UDID;
                        DeviceIdType snType = DeviceIdType.SN;
                        DeviceIdType imeiType = DeviceIdType.IMEI;

                        // Device id priority: UDID, then IMEI, then the serial number or a
                        // fallback UDID, and EMPTY when none applies.
                        String deviceUdid = idReader.getUdid();
                        if (!TextUtils.isEmpty(deviceUdid)) {
                            deviceId = new DeviceId(udidType, deviceUdid, 6);
                        } else {
                            String imei = idReader.getImei();
                            if (!TextUtils.isEmpty(imei)) {
                                deviceId = new DeviceId(imeiType, imei, 6);
                            } else {

                                SdkInfo sdkInfo = SdkConfigManager.getInstance().sdkInfo;
                                if (TextUtils.isEmpty(sdkInfo.systemVersion)) {
                                    sdkInfo.systemVersion = SystemPropertyReader.getSystemVersion();
                                }
                                // isUnlimited is true when a system version is cached or can be
                                // read now.
                                boolean isUnlimited = !TextUtils.isEmpty(sdkInfo.systemVersion);

                                // With a serial number: SN type with the raw value when
                                // isUnlimited, otherwise UDID type with the serial's hash.
                                String udid = idReader.getSerialNumber();
                                if (!TextUtils.isEmpty(udid)) {
                                    if (isUnlimited) {
                                        deviceId = new DeviceId(snType, udid, 6);
                                    } else {
                                        deviceId = new DeviceId(udidType, HashUtils.hash(udid), 6);
                                    }
                                } else if (isUnlimited) {
                                    // Without a serial, the fallback UDID is tried when
                                    // isUnlimited and any id flag is set; when not isUnlimited, it
                                    // is tried only if flag bit 4 is set. An empty fallback gives
                                    // EMPTY.
                                    if (idReader.getIdFlags() != 0) {
                                        udid = idReader.getFallbackUdid();
                                        if (!TextUtils.isEmpty(udid)) {
                                            deviceId = new DeviceId(udidType, udid, 6);
                                        } else {
                                            deviceId = new DeviceId(emptyType, udid, 6);
                                        }
                                    } else {
                                        deviceId = new DeviceId(emptyType, "", 6);
                                    }
                                } else {
                                    int idFlags = idReader.getIdFlags();
                                    if ((idFlags & 4) != 0) {
                                        udid = idReader.getFallbackUdid();
                                        if (!TextUtils.isEmpty(udid)) {
                                            deviceId = new DeviceId(udidType, udid, 6);
                                        } else {
                                            deviceId = new DeviceId(emptyType, udid, 6);
                                        }
                                    } else {
                                        deviceId = new DeviceId(emptyType, "", 6);
                                    }
                                }
                            }
                        }

                        // The uuid is fetched again for the device info, with the same uuidEnabled
                        // default of true.
                        DeviceInfoReader uuidReader = DeviceInfoReader.getInstance();
                        TypeConfig confUuid = ConfigUtils.getConfig(tag, type);
                        deviceInfo.uuid = uuidReader.getUuid(confUuid != null ? confUuid.uuidEnabled : true);

                        TypeConfig confSerial = ConfigUtils.getConfig(tag, type);
                        // The custom serial and advertising id come from the tag/type config and
                        // are "" without one.
                        String serialNumber = confSerial != null ? confSerial.customSerial : "";
                        deviceInfo.customSerial = serialNumber;
                        DeviceInfoReader.getInstance();
                        TypeConfig gaidConfig = ConfigUtils.getConfig(tag, type);
                        String gaid = gaidConfig != null ? gaidConfig.advertisingId : "";
                        deviceInfo.advertisingId = gaid;

                        // Every branch above sets deviceId, so it is never null here. EMPTY matches no
                        // case, and no id field is set.
                        switch ((DeviceIdType) deviceId.type) {
                            case UDID:
                                deviceInfo.udid = deviceId.getValue();
                                break;
                            case IMEI:
                                deviceInfo.imei = deviceId.getValue();
                                break;
                            case SN:
                                deviceInfo.serialNumber = deviceId.getValue();
                                break;
                            default:
                                break;
                        }

                        // set altogether
                        uploadData.deviceInfo = deviceInfo;

                        // extraInfo receives this.context, the tag string passed to the list
                        // constructor.
                        EnvInfo ent = new EnvInfo();
                        ent.systemVersion = SdkConfigManager.getInstance().sdkInfo.systemVersion;
                        ent.packageName = SdkConfigManager.getInstance().sdkInfo.packageName;
                        ent.extraInfo = context;
                        String channel = "";

                        // getChannel returns "" for any type outside the four known ones.
                        channel = getChannel(DeviceInfoReader.getInstance().context, tag, type);
                        ent.channel = channel;

                        String mMcc = "";
                        String mMnc = "";
                        DeviceInfoReader simReader = DeviceInfoReader.getInstance();

                        // MCC and MNC are read only when the tag config and its type config both
                        // exist and enable it; otherwise both stay "".
                        TagConfig tagConfig = SdkConfigManager.getInstance().getTagConfig(tag);
                        boolean allowReadSim;
                        if (tagConfig == null) {
                            allowReadSim = false;
                        } else {
                            TypeConfig typeConfig = tagConfig.getConfig(type);
                            if (typeConfig == null) {
                                allowReadSim = false;
                            } else {
                                allowReadSim = typeConfig.mccMncEnabled;
                            }
                        }

                        if (allowReadSim) {

                            String mcc = SdkConfigManager.getInstance().sdkInfo.mcc;// get mcc from cache
                            String mnc = SdkConfigManager.getInstance().sdkInfo.mnc;// get mnc from cache
                            // The cache is used only when both values are non-empty. An empty
                            // result from the SIM is cached too, so it is read again on the next
                            // batch.
                            if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc)) {
                                mMcc = mcc;
                                mMnc = mnc;
                            } else {
                                boolean hasReadPermission = true;
                                Context ctx = simReader.context;
                                if (ctx != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // READ_PHONE_STATE is checked with checkSelfPermission
                                        // from API 23 and through PackageManager below it; a
                                        // missing context counts as no permission.
                                        hasReadPermission = ctx.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
                                    } else {
                                        hasReadPermission = ctx.getPackageManager()
                                                .checkPermission("android.permission.READ_PHONE_STATE", ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                                    }
                                    if (!hasReadPermission) {
                                        Logger.notice("hmsSdk", "not have read phone permission!");
                                    }
                                } else {
                                    hasReadPermission = false;
                                }

                                Pair mccMnoPair;
                                if (!hasReadPermission) {
                                    Logger.notice("hmsSdk", "getMccAndMnc() Pair value is empty");
                                    mccMnoPair = new Pair("", "");
                                } else // trying to get mcc mno
                                {
                                    TelephonyManager telephonyManager = (TelephonyManager) simReader.context.getSystemService("phone");
                                    if (telephonyManager == null) {
                                        mccMnoPair = new Pair("", "");
                                    } else {
                                        int simState = telephonyManager.getSimState();
                                        // Any SIM state but ready gives empty MCC and MNC.
                                        if (simState != TelephonyManager.SIM_STATE_READY) {
                                            mccMnoPair = new Pair("", "");
                                        } else {
                                            String operator = telephonyManager.getNetworkOperator();
                                            if (TextUtils.isEmpty(operator)) {
                                                mccMnoPair = new Pair("", "");
                                            } else {
                                                String nullStr = "null";
                                                boolean isNullStr = TextUtils.equals(operator, nullStr);
                                                if (isNullStr) {
                                                    mccMnoPair = new Pair("", "");
                                                } else {
                                                    // The network operator string is the MCC followed by
                                                    // the MNC: "310260" splits into "310" and "260", and
                                                    // three characters or fewer give empty values.
                                                    int length = operator.length();
                                                    if (length > 3) // 3 means mcc length
                                                    {
                                                        String operatorMcc = operator.substring(0, 3);
                                                        String operatorMnc = operator.substring(3);//get mnc
                                                        mccMnoPair = new Pair(operatorMcc, operatorMnc);
                                                    } else {
                                                        mccMnoPair = new Pair("", "");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                String simMcc = (String) mccMnoPair.first;
                                String simMnc = (String) mccMnoPair.second;
                                mMcc = simMcc;
                                mMnc = simMnc;
                                // set mcc/mnc cache
                                SdkConfigManager.getInstance().sdkInfo.mcc = simMcc;
                                SdkConfigManager.getInstance().sdkInfo.mnc = simMnc;
                            }
                        }
                        ent.mcc = mMcc;
                        ent.mnc = mMnc;

                        // Reads a vendor ROM display-id system property and uses Build.DISPLAY
                        // when it is empty.
                        String romVer = SystemPropertyReader.get("com.huawei.android.os.SystemPropertiesEx", "ro.huawei.build.display.id", "");
                        Logger.info("hmsSdk", "SystemPropertiesEx: get rom_ver: " + romVer);
                        if (TextUtils.isEmpty(romVer)) {
                            romVer = Build.DISPLAY;
                            Logger.info("hmsSdk", "SystemProperties: get rom_ver: " + romVer);
                        }
                        ent.romVersion = romVer;//rom_ver

                        DeviceInfoReader.getInstance();
                        TypeConfig romTypeConfig = ConfigUtils.getConfig(tag, type);
                        String romType = romTypeConfig != null ? romTypeConfig.romType : "";
                        ent.romType = romType;
                        uploadData.envInfo = ent;

                        // flowcontrol
                        TypeConfig flowControlConfig = ConfigUtils.getConfig(tag, type);
                        // Without a config the value is "", which is still set; only a null value
                        // from the config leaves flowControl unset.
                        String flowControlInfo = flowControlConfig != null ? flowControlConfig.flowControl : "";
                        if (flowControlInfo != null) {
                            uploadData.flowControl = flowControlInfo;
                        }


                        // set events
                        uploadData.events = validEvents;
                    }

                    // 2.3 create and send events to work thread
                    if (uploadData == null) {
                        // With no usable work key, the batch goes to PendingEventsTask on the
                        // store executor under the same session id.
                        ReportTask task = new PendingEventsTask(validEvents, tag, sessionId, type);
                        TaskExecutor.storeExecutor.execute(task);
                    } else {
                        // The body is UTF-8 JSON compressed with Compressor. A JSON or encoding
                        // failure, or a null JSON object, leaves it empty, and the batch is then
                        // dropped with a log rather than queued as pending.
                        byte[] body = new byte[0];
                        try {
                            JSONObject requestBody = uploadData.toJson();
                            if (requestBody != null) {
                                body = requestBody.toString().getBytes("UTF-8");
                                body = Compressor.compress(body);
                            } else {
                                Logger.error("hmsSdk", "uploadEvents is null");
                            }
                        } catch (JSONException e) {
                            Logger.error("hmsSdk", "uploadEvents to json error");
                        } catch (UnsupportedEncodingException e2) {
                            Logger.error("hmsSdk", "sendData(): getBytes - Unsupported coding format!!");
                        }
                        if (body.length == 0) {
                            Logger.error("hmsSdk", "request body is empty");
                        } else {
                            // The upload task gets the compressed body, the full URL (empty for
                            // preins), the session id and the valid events.
                            ReportTask task = new UploadTask(body, url, tag, type, sessionId, validEvents);
                            TaskExecutor.uploadExecutor.execute(task);
                        }
                    }
                } else {
                    Logger.error("hmsSdk", "collectUrl is empty");
                }
            } else {
                Logger.error("hmsSdk", "No data to report handler");
            }
        }
    }

    /**
     * Returns ConfigUtils' channel for oper, maint, diffprivacy and preins, and "" with a log for
     * any other type. type must not be null, since equals is called on it.
     */
    private String getChannel(Context context, String tag, String type) {
        String channel = "";
        if (!type.equals("oper") && !type.equals("maint") && !type.equals("diffprivacy") && !type.equals("preins")) {
            Logger.notice("hmsSdk", "getChannel(): Invalid type: " + type);
        } else {
            channel = ConfigUtils.getChannel(context, tag, type);
        }

        return channel;
    }


}
