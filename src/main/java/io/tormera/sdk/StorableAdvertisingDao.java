/*
 * Stores and loads StorableAdvertising records in a single Room-managed SQLite table. Each
 * record's nested objects (sources, trackers, config, auction bid, target app, in-app purchase,
 * asset) are flattened into 44 prefixed columns. Writes go through a shared INSERT OR REPLACE
 * adapter whose bind method fills placeholders by position, and getAll rebuilds the nested objects
 * from those same columns, treating a column group that is entirely NULL as a missing object.
 * Enums are stored as their constant names, tracker arrays go through a string-array converter,
 * and purchase offers are stored as Gson JSON. The four DAO operations each hand their work to
 * CoroutinesRoom.execute with a continuation; the writes pass true to run inside a transaction and
 * getAll passes false.
 */
package io.tormera.sdk;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements the suspending operations of AdvertisingDao in their compiled form. Each takes a
 * Continuation and returns whatever CoroutinesRoom.execute returns, so a coroutine caller suspends
 * until Room finishes the database work.
 */
public final class StorableAdvertisingDao extends AdvertisingDao {

    /**
     * Kept for the whole DAO lifetime. The adapter, the shared delete statement and every execute
     * call are tied to this instance.
     */
    public final RoomDatabase database;

    /**
     * Created once in the constructor and reused, so the INSERT statement text and its bind logic
     * live in one place. The column list in createQuery and the positional indices in bind must
     * stay in step.
     */
    public final EntityInsertionAdapter<StorableAdvertising> insertAdapter;

    /**
     * A reusable compiled "DELETE FROM StorableAdvertising". deleteAll acquires it and must
     * release it afterwards so later calls can reuse it.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    /**
     * Used in both directions: bind turns each tracker String[] into one column string, and getAll
     * turns each column string back into a String[].
     */
    public final StringArrayConverter stringArrayConverter = new StringArrayConverter();

    public final OfferListConverter offerConverter = new OfferListConverter();

    /**
     * Only builds the adapter and the shared statement; it runs no SQL. Both objects capture the
     * same database, so inserts and deletes target the same connection pool.
     */
    public StorableAdvertisingDao(final RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<StorableAdvertising>(database) {
            @Override
            public String createQuery() {
                // There are 44 columns and 44 placeholders, and bind fills them by 1-based
                // position in this exact order. Inserting or removing a column here shifts every
                // later index in bind. OR REPLACE means a conflicting existing row is replaced
                // rather than making the insert fail.
                return "INSERT OR REPLACE INTO `StorableAdvertising` (`id`,`type`,`contentType`,`duration`,`campaignId`,`isOutdated`,`shouldSurface`,`sourcehigh`,`sourcemid`,`sourcelow`,`trackerimpression`,`trackerrewardClick`,`trackerrewardImpression`,`trackerskip`,`trackeradReward`,`trackervideoStart`,`trackervideo1stQuartile`,`trackervideoMidpoint`,`trackervideo3rdQuartile`,`trackervideoEnd`,`configcpi`,`configaudioMuted`,`configskipcountdown`,`configskipdelay`,`configpromptplayback`,`configpromptdismiss`,`auctionbidCpi`,`auctionbidCpm`,`auctionplatform`,`targetAppstoreId`,`targetAppiconUrl`,`targetAppstoreName`,`inAppPurchaseproductId`,`inAppPurchasetype`,`inAppPurchaseiconUrl`,`inAppPurchasestate`,`inAppPurchasename`,`inAppPurchasedescription`,`inAppPurchaseoffers`,`inAppPurchaseerrorCode`,`inAppPurchaseerrorMessage`,`assetisMissing`,`assetcontentPath`,`assetassetPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Called by the adapter for each entity. Every placeholder from 1 to 44 is bound on
            // every path, either to a value or to NULL. This matters because a compiled statement
            // can be reused by the adapter, so an unbound slot could keep a value from the
            // previous entity.
            public void bind(final SupportSQLiteStatement statement, final StorableAdvertising entity) {
                // Nullable strings are bound as NULL rather than passed to bindString, which takes
                // a non-null String.
                if (entity.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.id);
                }
                if (entity.type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.type);
                }
                if (entity.contentType == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.contentType);
                }
                // Primitive fields such as duration are always bound as a value, so these columns
                // are never NULL for a row written here.
                statement.bindLong(4, entity.duration);
                if (entity.campaignId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.campaignId);
                }
                // Booleans are stored as 1 or 0; getAll reads them back as getInt != 0.
                statement.bindLong(6, entity.isOutdated ? 1L : 0L);
                statement.bindLong(7, entity.shouldSurface ? 1L : 0L);
                // Embedded groups are flattened with a prefix, e.g. source.high goes to column
                // "sourcehigh". A null group binds all of its columns to NULL, and that is exactly
                // the condition getAll uses to restore the group as null.
                final AdSources adSources = entity.source;
                if (adSources != null) {
                    if (adSources.high == null) {
                        statement.bindNull(8);
                    } else {
                        statement.bindString(8, adSources.high);
                    }
                    if (adSources.mid == null) {
                        statement.bindNull(9);
                    } else {
                        statement.bindString(9, adSources.mid);
                    }
                    if (adSources.low == null) {
                        statement.bindNull(10);
                    } else {
                        statement.bindString(10, adSources.low);
                    }
                } else {
                    // A null source writes NULL to columns 8 through 10. A source whose three
                    // strings are all null writes the same thing, so after a round trip it also
                    // comes back as a null source rather than an empty one.
                    statement.bindNull(8);
                    statement.bindNull(9);
                    statement.bindNull(10);
                }
                final Trackers trackers = entity.tracker;
                if (trackers != null) {
                    // Each tracker array becomes a single string via the converter. If the
                    // converter returns null, the slot is bound to NULL.
                    final String impression = stringArrayConverter.fromStringArray(trackers.impression);
                    if (impression == null) {
                        statement.bindNull(11);
                    } else {
                        statement.bindString(11, impression);
                    }
                    final String rewardClick = stringArrayConverter.fromStringArray(trackers.rewardClick);
                    if (rewardClick == null) {
                        statement.bindNull(12);
                    } else {
                        statement.bindString(12, rewardClick);
                    }
                    final String rewardImpression = stringArrayConverter.fromStringArray(trackers.rewardImpression);
                    if (rewardImpression == null) {
                        statement.bindNull(13);
                    } else {
                        statement.bindString(13, rewardImpression);
                    }
                    final String skip = stringArrayConverter.fromStringArray(trackers.skip);
                    if (skip == null) {
                        statement.bindNull(14);
                    } else {
                        statement.bindString(14, skip);
                    }
                    final String adReward = stringArrayConverter.fromStringArray(trackers.adReward);
                    if (adReward == null) {
                        statement.bindNull(15);
                    } else {
                        statement.bindString(15, adReward);
                    }
                    final String videoStart = stringArrayConverter.fromStringArray(trackers.videoStart);
                    if (videoStart == null) {
                        statement.bindNull(16);
                    } else {
                        statement.bindString(16, videoStart);
                    }
                    final String videoFirstQuartile = stringArrayConverter.fromStringArray(trackers.video1stQuartile);
                    if (videoFirstQuartile == null) {
                        statement.bindNull(17);
                    } else {
                        statement.bindString(17, videoFirstQuartile);
                    }
                    final String videoMidpoint = stringArrayConverter.fromStringArray(trackers.videoMidpoint);
                    if (videoMidpoint == null) {
                        statement.bindNull(18);
                    } else {
                        statement.bindString(18, videoMidpoint);
                    }
                    final String videoThirdQuartile = stringArrayConverter.fromStringArray(trackers.video3rdQuartile);
                    if (videoThirdQuartile == null) {
                        statement.bindNull(19);
                    } else {
                        statement.bindString(19, videoThirdQuartile);
                    }
                    final String videoEnd = stringArrayConverter.fromStringArray(trackers.videoEnd);
                    if (videoEnd == null) {
                        statement.bindNull(20);
                    } else {
                        statement.bindString(20, videoEnd);
                    }
                } else {
                    // With no tracker object, all ten tracker columns, 11 through 20, are NULL, so
                    // getAll restores trackers as null.
                    statement.bindNull(11);
                    statement.bindNull(12);
                    statement.bindNull(13);
                    statement.bindNull(14);
                    statement.bindNull(15);
                    statement.bindNull(16);
                    statement.bindNull(17);
                    statement.bindNull(18);
                    statement.bindNull(19);
                    statement.bindNull(20);
                }
                // Config holds two nested groups of its own, skip and prompt, each with two
                // columns. Each of them can be NULL independently of cpi and audioMuted.
                final AdConfig config = entity.config;
                if (config != null) {
                    // cpi is a double stored with bindDouble. When config is present, columns 21
                    // and 22 are always non-NULL, which is enough for getAll to build a config
                    // even if skip and prompt are both null.
                    statement.bindDouble(21, config.cpi);
                    statement.bindLong(22, config.audioMuted ? 1L : 0L);
                    // Example: a config with skip == null and a non-null prompt binds 23 and 24 to
                    // NULL and 25 and 26 to 1 or 0. On read, skip comes back null and prompt comes
                    // back populated.
                    final SkipConfig skipConfig = config.skip;
                    if (skipConfig != null) {
                        statement.bindLong(23, skipConfig.countdown);
                        statement.bindLong(24, skipConfig.delay);
                    } else {
                        statement.bindNull(23);
                        statement.bindNull(24);
                    }
                    final PromptConfig promptConfig = config.prompt;
                    if (promptConfig != null) {
                        statement.bindLong(25, promptConfig.playback ? 1L : 0L);
                        statement.bindLong(26, promptConfig.dismiss ? 1L : 0L);
                    } else {
                        statement.bindNull(25);
                        statement.bindNull(26);
                    }
                } else {
                    // Without a config, all six config columns, 21 through 26, are NULL.
                    statement.bindNull(21);
                    statement.bindNull(22);
                    statement.bindNull(23);
                    statement.bindNull(24);
                    statement.bindNull(25);
                    statement.bindNull(26);
                }
                // bidCpi is bound as a double and bidCpm as a long. platform is the only nullable
                // part of the bid.
                final AuctionBid auctionBid = entity.auction;
                if (auctionBid != null) {
                    statement.bindDouble(27, auctionBid.bidCpi);
                    statement.bindLong(28, auctionBid.bidCpm);
                    if (auctionBid.platform == null) {
                        statement.bindNull(29);
                    } else {
                        statement.bindString(29, auctionBid.platform);
                    }
                } else {
                    statement.bindNull(27);
                    statement.bindNull(28);
                    statement.bindNull(29);
                }
                // The three target-app strings are bound independently. A target app with all
                // three strings null is stored the same as no target app.
                final TargetApp targetApp = entity.targetApp;
                if (targetApp != null) {
                    if (targetApp.storeId == null) {
                        statement.bindNull(30);
                    } else {
                        statement.bindString(30, targetApp.storeId);
                    }
                    if (targetApp.iconUrl == null) {
                        statement.bindNull(31);
                    } else {
                        statement.bindString(31, targetApp.iconUrl);
                    }
                    if (targetApp.storeName == null) {
                        statement.bindNull(32);
                    } else {
                        statement.bindString(32, targetApp.storeName);
                    }
                } else {
                    statement.bindNull(30);
                    statement.bindNull(31);
                    statement.bindNull(32);
                }
                // The purchase group spans columns 33 through 41, and it mixes strings, two enums,
                // a JSON list and a nullable Integer.
                final InAppPurchase inAppPurchase = entity.inAppPurchase;
                if (inAppPurchase != null) {
                    if (inAppPurchase.productId == null) {
                        statement.bindNull(33);
                    } else {
                        statement.bindString(33, inAppPurchase.productId);
                    }
                    // The enum is stored as its constant name. toProductType on the read side must
                    // accept exactly these strings.
                    final InAppProductType productType = inAppPurchase.type;
                    if (productType == null) {
                        statement.bindNull(34);
                    } else {
                        String typeValue;
                        switch (productType) {
                            default:
                                // The default branch throws if a constant exists in
                                // InAppProductType but is missing from this switch. Adding an enum
                                // value therefore needs a case here and in toProductType.
                                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + productType);
                            case AUTO_RENEWABLE:
                                typeValue = "AUTO_RENEWABLE";
                                break;
                            case NON_RENEWING:
                                typeValue = "NON_RENEWING";
                                break;
                            case NON_CONSUMABLE:
                                typeValue = "NON_CONSUMABLE";
                                break;
                            case CONSUMABLE:
                                typeValue = "CONSUMABLE";
                                break;
                        }
                        statement.bindString(34, typeValue);
                    }
                    if (inAppPurchase.iconUrl == null) {
                        statement.bindNull(35);
                    } else {
                        statement.bindString(35, inAppPurchase.iconUrl);
                    }
                    // Stored the same way as the product type, and read back by toLoadState. Any
                    // new LoadState constant needs a case in both switches.
                    final LoadState loadState = inAppPurchase.state;
                    if (loadState == null) {
                        statement.bindNull(36);
                    } else {
                        String stateValue;
                        switch (loadState) {
                            default:
                                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + loadState);
                            case INVALID_MISSING_PRODUCT_DETAILS_ERROR:
                                stateValue = "INVALID_MISSING_PRODUCT_DETAILS_ERROR";
                                break;
                            case INVALID_BILLING_INTERNAL_ERROR:
                                stateValue = "INVALID_BILLING_INTERNAL_ERROR";
                                break;
                            case INVALID_BILLING_CONNECTION_ERROR:
                                stateValue = "INVALID_BILLING_CONNECTION_ERROR";
                                break;
                            case LOADED:
                                stateValue = "LOADED";
                                break;
                            case NOT_LOADED:
                                stateValue = "NOT_LOADED";
                                break;
                            case INVALID:
                                stateValue = "INVALID";
                                break;
                        }
                        statement.bindString(36, stateValue);
                    }
                    if (inAppPurchase.name == null) {
                        statement.bindNull(37);
                    } else {
                        statement.bindString(37, inAppPurchase.name);
                    }
                    if (inAppPurchase.description == null) {
                        statement.bindNull(38);
                    } else {
                        statement.bindString(38, inAppPurchase.description);
                    }
                    // A null list binds NULL. A non-null list, including an empty one, is written
                    // as a JSON string, so an empty list is stored as a JSON array rather than
                    // NULL.
                    final List<AdCandidate> offers = inAppPurchase.offers;
                    final String offersJson;
                    if (offers == null) {
                        offersJson = null;
                    } else {
                        // The explicit type token from OfferListWriteType tells Gson the generic
                        // element type, which it cannot see from the erased List at runtime.
                        offersJson = JsonMapper.gson.toJson(offers, new OfferListWriteType().getType());
                    }
                    if (offersJson == null) {
                        statement.bindNull(39);
                    } else {
                        statement.bindString(39, offersJson);
                    }
                    // errorCode is an Integer, so null must be checked first. Passing it straight
                    // to bindLong would unbox it and throw NullPointerException.
                    if (inAppPurchase.errorCode == null) {
                        statement.bindNull(40);
                    } else {
                        statement.bindLong(40, inAppPurchase.errorCode);
                    }
                    if (inAppPurchase.errorMessage == null) {
                        statement.bindNull(41);
                    } else {
                        statement.bindString(41, inAppPurchase.errorMessage);
                    }
                } else {
                    // Without a purchase, all nine purchase columns are NULL. getAll checks
                    // exactly these nine to decide that the purchase is absent.
                    statement.bindNull(33);
                    statement.bindNull(34);
                    statement.bindNull(35);
                    statement.bindNull(36);
                    statement.bindNull(37);
                    statement.bindNull(38);
                    statement.bindNull(39);
                    statement.bindNull(40);
                    statement.bindNull(41);
                }
                // isMissing is a primitive boolean, so whenever an asset exists, column 42 is
                // never NULL, and the asset always survives a round trip.
                final AssetInfo assetInfo = entity.asset;
                if (assetInfo != null) {
                    statement.bindLong(42, assetInfo.isMissing ? 1L : 0L);
                    if (assetInfo.contentPath == null) {
                        statement.bindNull(43);
                    } else {
                        statement.bindString(43, assetInfo.contentPath);
                    }
                    if (assetInfo.assetPath == null) {
                        statement.bindNull(44);
                    } else {
                        statement.bindString(44, assetInfo.assetPath);
                    }
                } else {
                    statement.bindNull(42);
                    statement.bindNull(43);
                    statement.bindNull(44);
                }
            }
        };
        // The statement has no placeholders, so one compiled instance can serve every deleteAll
        // call.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM StorableAdvertising";
            }
        };
    }

    /**
     * Reverses the string mapping that bind uses for the product type. A null input yields null,
     * which leaves the purchase's type unset.
     */
    public static InAppProductType toProductType(final StorableAdvertisingDao dao, final String s) {
        if (s == null) {
            return null;
        }
        switch (s) {
            default: {
                // Any stored string that is not one of the four names throws
                // IllegalArgumentException. The exception propagates out of getAll and fails the
                // whole load, not just the one row.
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + s);
            }
            case "AUTO_RENEWABLE": {
                return InAppProductType.AUTO_RENEWABLE;
            }
            case "NON_RENEWING": {
                return InAppProductType.NON_RENEWING;
            }
            case "NON_CONSUMABLE": {
                return InAppProductType.NON_CONSUMABLE;
            }
            case "CONSUMABLE": {
                return InAppProductType.CONSUMABLE;
            }
        }
    }

    /**
     * Reverses the LoadState mapping from bind. A null input returns null, and each of the six
     * names maps to its matching constant.
     */
    public static LoadState toLoadState(final StorableAdvertisingDao dao, final String s) {
        if (s == null) {
            return null;
        }
        switch (s) {
            default: {
                // An unrecognised state string, such as a name from an enum constant that has
                // since been removed, aborts getAll with IllegalArgumentException.
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + s);
            }
            case "INVALID_MISSING_PRODUCT_DETAILS_ERROR": {
                return LoadState.INVALID_MISSING_PRODUCT_DETAILS_ERROR;
            }
            case "INVALID_BILLING_INTERNAL_ERROR": {
                return LoadState.INVALID_BILLING_INTERNAL_ERROR;
            }
            case "INVALID_BILLING_CONNECTION_ERROR": {
                return LoadState.INVALID_BILLING_CONNECTION_ERROR;
            }
            case "LOADED": {
                return LoadState.LOADED;
            }
            case "NOT_LOADED": {
                return LoadState.NOT_LOADED;
            }
            case "INVALID": {
                return LoadState.INVALID;
            }
        }
    }

    @Override
    public Object insert(final Object[] items, final Continuation continuation) {
        // The cast requires the array's runtime type to be StorableAdvertising[]. An Object[] that
        // only holds such elements would throw ClassCastException here.
        final StorableAdvertising[] advertisings = (StorableAdvertising[]) items;
        // The true flag makes Room run the callable inside a transaction. The actual insert is
        // delegated to InsertAdvertisingsCallable, which receives this DAO and the array.
        return CoroutinesRoom.execute(database, true, new InsertAdvertisingsCallable(this, advertisings), continuation);
    }

    /**
     * Reads every row and rebuilds each StorableAdvertising, including its nested groups. The
     * result is returned through the continuation.
     */
    @Override
    public Object getAll(final Continuation<? super List<StorableAdvertising>> continuation) {
        // acquire takes a pooled query object with zero bind arguments. It is released in the
        // finally block inside the callable, once the cursor has been fully read.
        final RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM StorableAdvertising", 0);
        // false means no explicit transaction. The cancellation signal lets Room abort the cursor
        // query if the calling coroutine is cancelled.
        return CoroutinesRoom.execute(database, false, DBUtil.createCancellationSignal(), new Callable<List<StorableAdvertising>>() {
            @Override
            public List<StorableAdvertising> call() throws Exception {
                // The false argument asks DBUtil not to copy the cursor first, so rows are read
                // directly while the cursor is open.
                final Cursor query = DBUtil.query(database, roomSQLiteQuery, false, null);
                try {
                    // Column positions are looked up by name once, before the loop.
                    // getColumnIndexOrThrow fails immediately if the table lacks any expected
                    // column, for example after a schema change.
                    final int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
                    final int typeIndex = CursorUtil.getColumnIndexOrThrow(query, "type");
                    final int contentTypeIndex = CursorUtil.getColumnIndexOrThrow(query, "contentType");
                    final int durationIndex = CursorUtil.getColumnIndexOrThrow(query, "duration");
                    final int campaignIdIndex = CursorUtil.getColumnIndexOrThrow(query, "campaignId");
                    final int isOutdatedIndex = CursorUtil.getColumnIndexOrThrow(query, "isOutdated");
                    final int shouldSurfaceIndex = CursorUtil.getColumnIndexOrThrow(query, "shouldSurface");
                    final int sourceHighIndex = CursorUtil.getColumnIndexOrThrow(query, "sourcehigh");
                    final int sourceMidIndex = CursorUtil.getColumnIndexOrThrow(query, "sourcemid");
                    final int sourceLowIndex = CursorUtil.getColumnIndexOrThrow(query, "sourcelow");
                    final int trackerImpressionIndex = CursorUtil.getColumnIndexOrThrow(query, "trackerimpression");
                    final int trackerRewardClickIndex = CursorUtil.getColumnIndexOrThrow(query, "trackerrewardClick");
                    final int trackerRewardImpressionIndex = CursorUtil.getColumnIndexOrThrow(query, "trackerrewardImpression");
                    final int trackerSkipIndex = CursorUtil.getColumnIndexOrThrow(query, "trackerskip");
                    final int trackerAdRewardIndex = CursorUtil.getColumnIndexOrThrow(query, "trackeradReward");
                    final int trackerVideoStartIndex = CursorUtil.getColumnIndexOrThrow(query, "trackervideoStart");
                    final int trackerVideoFirstQuartileIndex = CursorUtil.getColumnIndexOrThrow(query, "trackervideo1stQuartile");
                    final int trackerVideoMidpointIndex = CursorUtil.getColumnIndexOrThrow(query, "trackervideoMidpoint");
                    final int trackerVideoThirdQuartileIndex = CursorUtil.getColumnIndexOrThrow(query, "trackervideo3rdQuartile");
                    final int trackerVideoEndIndex = CursorUtil.getColumnIndexOrThrow(query, "trackervideoEnd");
                    final int configCpiIndex = CursorUtil.getColumnIndexOrThrow(query, "configcpi");
                    final int configAudioMutedIndex = CursorUtil.getColumnIndexOrThrow(query, "configaudioMuted");
                    final int configSkipCountdownIndex = CursorUtil.getColumnIndexOrThrow(query, "configskipcountdown");
                    final int configSkipDelayIndex = CursorUtil.getColumnIndexOrThrow(query, "configskipdelay");
                    final int configPromptPlaybackIndex = CursorUtil.getColumnIndexOrThrow(query, "configpromptplayback");
                    final int configPromptDismissIndex = CursorUtil.getColumnIndexOrThrow(query, "configpromptdismiss");
                    final int auctionBidCpiIndex = CursorUtil.getColumnIndexOrThrow(query, "auctionbidCpi");
                    final int auctionBidCpmIndex = CursorUtil.getColumnIndexOrThrow(query, "auctionbidCpm");
                    final int auctionPlatformIndex = CursorUtil.getColumnIndexOrThrow(query, "auctionplatform");
                    final int targetAppStoreIdIndex = CursorUtil.getColumnIndexOrThrow(query, "targetAppstoreId");
                    final int targetAppIconUrlIndex = CursorUtil.getColumnIndexOrThrow(query, "targetAppiconUrl");
                    final int targetAppStoreNameIndex = CursorUtil.getColumnIndexOrThrow(query, "targetAppstoreName");
                    final int purchaseProductIdIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchaseproductId");
                    final int purchaseTypeIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchasetype");
                    final int purchaseIconUrlIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchaseiconUrl");
                    final int purchaseStateIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchasestate");
                    final int purchaseNameIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchasename");
                    final int purchaseDescriptionIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchasedescription");
                    final int purchaseOffersIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchaseoffers");
                    final int purchaseErrorCodeIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchaseerrorCode");
                    final int purchaseErrorMessageIndex = CursorUtil.getColumnIndexOrThrow(query, "inAppPurchaseerrorMessage");
                    final int assetIsMissingIndex = CursorUtil.getColumnIndexOrThrow(query, "assetisMissing");
                    final int assetContentPathIndex = CursorUtil.getColumnIndexOrThrow(query, "assetcontentPath");
                    final int assetPathIndex = CursorUtil.getColumnIndexOrThrow(query, "assetassetPath");
                    // The list is presized to the cursor's row count, so it does not need to grow
                    // while rows are added.
                    final ArrayList items = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        // Each nullable column is checked with isNull before getString, so a SQL
                        // NULL becomes a Java null.
                        final String id = query.isNull(idIndex) ? null : query.getString(idIndex);
                        final String type = query.isNull(typeIndex) ? null : query.getString(typeIndex);
                        final String contentType = query.isNull(contentTypeIndex) ? null : query.getString(contentTypeIndex);
                        // Primitive columns are read without a null check. This matches bind,
                        // which never writes NULL for duration or the two flags.
                        final int duration = query.getInt(durationIndex);
                        final String campaignId = query.isNull(campaignIdIndex) ? null : query.getString(campaignIdIndex);
                        final boolean isOutdated = query.getInt(isOutdatedIndex) != 0;
                        final boolean shouldSurface = query.getInt(shouldSurfaceIndex) != 0;
                        AdSources sources;
                        // A group is rebuilt only if at least one of its columns is non-NULL.
                        // Example: sourcehigh='x' with the other two NULL gives new AdSources("x",
                        // null, null), while three NULLs give a null source.
                        if (query.isNull(sourceHighIndex) && query.isNull(sourceMidIndex) && query.isNull(sourceLowIndex)) {
                            sources = null;
                        } else {
                            sources = new AdSources(query.isNull(sourceHighIndex) ? null : query.getString(sourceHighIndex), query.isNull(sourceMidIndex) ? null : query.getString(sourceMidIndex), query.isNull(sourceLowIndex) ? null : query.getString(sourceLowIndex));
                        }
                        Trackers trackers;
                        // Trackers are treated as absent only when all ten columns are NULL. If
                        // even one column has a value, all ten are converted.
                        if (query.isNull(trackerImpressionIndex) && query.isNull(trackerRewardClickIndex) && query.isNull(trackerRewardImpressionIndex) && query.isNull(trackerSkipIndex) && query.isNull(trackerAdRewardIndex) && query.isNull(trackerVideoStartIndex) && query.isNull(trackerVideoFirstQuartileIndex) && query.isNull(trackerVideoMidpointIndex) && query.isNull(trackerVideoThirdQuartileIndex) && query.isNull(trackerVideoEndIndex)) {
                            trackers = null;
                        } else {
                            // Each converted array must be non-null. If the converter yields null
                            // for any of the ten columns, the check below throws
                            // IllegalStateException, and the whole getAll call fails.
                            final String[] impression = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerImpressionIndex) ? null : query.getString(trackerImpressionIndex));
                            if (impression == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] rewardClick = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerRewardClickIndex) ? null : query.getString(trackerRewardClickIndex));
                            if (rewardClick == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] rewardImpression = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerRewardImpressionIndex) ? null : query.getString(trackerRewardImpressionIndex));
                            if (rewardImpression == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] skip = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerSkipIndex) ? null : query.getString(trackerSkipIndex));
                            if (skip == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] adReward = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerAdRewardIndex) ? null : query.getString(trackerAdRewardIndex));
                            if (adReward == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] videoStart = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerVideoStartIndex) ? null : query.getString(trackerVideoStartIndex));
                            if (videoStart == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] videoFirstQuartile = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerVideoFirstQuartileIndex) ? null : query.getString(trackerVideoFirstQuartileIndex));
                            if (videoFirstQuartile == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] videoMidpoint = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerVideoMidpointIndex) ? null : query.getString(trackerVideoMidpointIndex));
                            if (videoMidpoint == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] videoThirdQuartile = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerVideoThirdQuartileIndex) ? null : query.getString(trackerVideoThirdQuartileIndex));
                            if (videoThirdQuartile == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            final String[] videoEnd = StorableAdvertisingDao.this.stringArrayConverter.toStringArray(query.isNull(trackerVideoEndIndex) ? null : query.getString(trackerVideoEndIndex));
                            if (videoEnd == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            trackers = new Trackers(impression, rewardClick, rewardImpression, skip, adReward, videoStart, videoFirstQuartile, videoMidpoint, videoThirdQuartile, videoEnd);
                        }
                        AdConfig config;
                        // Config exists if any of its six columns is non-NULL. In rows written by
                        // bind, cpi and audioMuted are set whenever config was non-null.
                        if (query.isNull(configCpiIndex) && query.isNull(configAudioMutedIndex) && query.isNull(configSkipCountdownIndex) && query.isNull(configSkipDelayIndex) && query.isNull(configPromptPlaybackIndex) && query.isNull(configPromptDismissIndex)) {
                            config = null;
                        } else {
                            // cpi and audioMuted are read directly once the config group is known
                            // to exist. Only the nested skip and prompt groups get their own
                            // all-NULL check.
                            final double cpi = query.getDouble(configCpiIndex);
                            final boolean audioMuted = query.getInt(configAudioMutedIndex) != 0;
                            SkipConfig skipConfig;
                            // This mirrors the write side. Example: countdown and delay both NULL
                            // give skipConfig == null, while a value in either one rebuilds
                            // SkipConfig from both columns.
                            if (query.isNull(configSkipCountdownIndex) && query.isNull(configSkipDelayIndex)) {
                                skipConfig = null;
                            } else {
                                skipConfig = new SkipConfig(query.getInt(configSkipCountdownIndex), query.getInt(configSkipDelayIndex));
                            }
                            PromptConfig promptConfig;
                            if (query.isNull(configPromptPlaybackIndex) && query.isNull(configPromptDismissIndex)) {
                                promptConfig = null;
                            } else {
                                promptConfig = new PromptConfig(query.getInt(configPromptPlaybackIndex) != 0, query.getInt(configPromptDismissIndex) != 0);
                            }
                            config = new AdConfig(cpi, skipConfig, promptConfig, audioMuted);
                        }
                        AuctionBid auctionBid;
                        // The bid counts as present if any of the three columns is set. When
                        // config exists, bind always writes both cpi and cpm.
                        if (query.isNull(auctionBidCpiIndex) && query.isNull(auctionBidCpmIndex) && query.isNull(auctionPlatformIndex)) {
                            auctionBid = null;
                        } else {
                            // The constructor receives cpi as a double, cpm through getInt, and
                            // platform as a nullable string. getInt matches bind writing cpm with
                            // bindLong, as long as the value fits in an int.
                            auctionBid = new AuctionBid(query.getDouble(auctionBidCpiIndex), query.getInt(auctionBidCpmIndex), query.isNull(auctionPlatformIndex) ? null : query.getString(auctionPlatformIndex));
                        }
                        TargetApp targetApp;
                        if (query.isNull(targetAppStoreIdIndex) && query.isNull(targetAppIconUrlIndex) && query.isNull(targetAppStoreNameIndex)) {
                            targetApp = null;
                        } else {
                            targetApp = new TargetApp(query.isNull(targetAppStoreIdIndex) ? null : query.getString(targetAppStoreIdIndex), query.isNull(targetAppIconUrlIndex) ? null : query.getString(targetAppIconUrlIndex), query.isNull(targetAppStoreNameIndex) ? null : query.getString(targetAppStoreNameIndex));
                        }
                        InAppPurchase inAppPurchase;
                        // All nine purchase columns must be NULL for the purchase to be treated as
                        // absent. That is the same set bind clears when inAppPurchase is null.
                        if (query.isNull(purchaseProductIdIndex) && query.isNull(purchaseTypeIndex) && query.isNull(purchaseIconUrlIndex) && query.isNull(purchaseStateIndex) && query.isNull(purchaseNameIndex) && query.isNull(purchaseDescriptionIndex) && query.isNull(purchaseOffersIndex) && query.isNull(purchaseErrorCodeIndex) && query.isNull(purchaseErrorMessageIndex)) {
                            inAppPurchase = null;
                        } else {
                            final String productId = query.isNull(purchaseProductIdIndex) ? null : query.getString(purchaseProductIdIndex);
                            // The string goes through toProductType, so an unknown stored name
                            // throws instead of producing a partial object.
                            final InAppProductType productType = toProductType(StorableAdvertisingDao.this, query.getString(purchaseTypeIndex));
                            final String iconUrl = query.isNull(purchaseIconUrlIndex) ? null : query.getString(purchaseIconUrlIndex);
                            final LoadState state = toLoadState(StorableAdvertisingDao.this, query.getString(purchaseStateIndex));
                            final String name = query.isNull(purchaseNameIndex) ? null : query.getString(purchaseNameIndex);
                            final String description = query.isNull(purchaseDescriptionIndex) ? null : query.getString(purchaseDescriptionIndex);
                            final String offersJson = query.isNull(purchaseOffersIndex) ? null : query.getString(purchaseOffersIndex);
                            final List offers;
                            // Both a NULL and an empty string yield a null offer list. Any other
                            // text is parsed with Gson using the read-side type token, which gives
                            // the generic element type.
                            if (offersJson != null && offersJson.length() != 0) {
                                offers = JsonMapper.gson.fromJson(offersJson, new OfferListReadType().getType());
                            } else {
                                offers = null;
                            }
                            // errorCode stays null unless the column has a value. This keeps "no
                            // error code" apart from an error code of 0.
                            Integer errorCode = null;
                            if (!query.isNull(purchaseErrorCodeIndex)) {
                                errorCode = query.getInt(purchaseErrorCodeIndex);
                            }
                            // The constructor's argument order (productId, type, iconUrl, state,
                            // name, description, offers, errorCode, errorMessage) differs from the
                            // column order only in where the values come from. Keep both in step
                            // when fields change.
                            inAppPurchase = new InAppPurchase(productId, productType, iconUrl, state, name, description, offers, errorCode, query.isNull(purchaseErrorMessageIndex) ? null : query.getString(purchaseErrorMessageIndex));
                        }
                        AssetInfo assetInfo;
                        // An asset row written by bind always has assetisMissing set, so this
                        // all-NULL test only catches rows where the asset was null.
                        if (query.isNull(assetIsMissingIndex) && query.isNull(assetContentPathIndex) && query.isNull(assetPathIndex)) {
                            assetInfo = null;
                        } else {
                            assetInfo = new AssetInfo(query.getInt(assetIsMissingIndex) != 0, query.isNull(assetContentPathIndex) ? null : query.getString(assetContentPathIndex), query.isNull(assetPathIndex) ? null : query.getString(assetPathIndex));
                        }
                        // The StorableAdvertising constructor takes campaignId, isOutdated and
                        // shouldSurface after the nested groups, which is not the table's column
                        // order.
                        items.add(new StorableAdvertising(id, type, contentType, duration, sources, trackers, config, auctionBid, targetApp, inAppPurchase, assetInfo, campaignId, isOutdated, shouldSurface));
                    }
                    return items;
                } finally {
                    // The cursor is closed and the pooled query is released even if a conversion
                    // throws partway through the rows.
                    query.close();
                    roomSQLiteQuery.release();
                }
            }
        }, continuation);
    }

    /**
     * Deletes every row whose id is in the list, inside a single transaction. Ids that have no
     * matching row are simply not deleted.
     */
    @Override
    public Object deleteByIds(final List<String> list, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The SQL text depends on the list size. Example: three ids give "DELETE FROM
                // StorableAdvertising WHERE id IN (?,?,?)".
                final StringBuilder builder = StringUtil.newStringBuilder();
                builder.append("DELETE FROM StorableAdvertising WHERE id IN (");
                StringUtil.appendPlaceholders(builder, list.size());
                builder.append(")");
                // Because the placeholder count varies with the list, this statement is compiled
                // fresh on each call instead of using a shared statement.
                final SupportSQLiteStatement statement = database.compileStatement(builder.toString());
                // SQLite bind positions start at 1, so the ids are bound to positions 1 through
                // list.size() in list order.
                int index = 1;
                for (final String id : list) {
                    if (id == null) {
                        statement.bindNull(index);
                    } else {
                        statement.bindString(index, id);
                    }
                    ++index;
                }
                // Room's execute was already asked for a transaction. This explicit begin/end pair
                // nests inside it, and the delete counts only once setTransactionSuccessful runs
                // before endTransaction.
                database.beginTransaction();
                try {
                    // If the delete throws, setTransactionSuccessful is skipped and endTransaction
                    // in the finally block rolls the change back.
                    statement.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Removes every row from the table in one statement, inside a transaction, and returns Unit
     * when it finishes.
     */
    @Override
    public Object deleteAll(final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Takes the shared compiled DELETE statement. The release in the finally block
                // hands it back for the next deleteAll call.
                final SupportSQLiteStatement statement = StorableAdvertisingDao.this.deleteAllStatement.acquire();
                StorableAdvertisingDao.this.database.beginTransaction();
                try {
                    // If this throws, the transaction is ended without being marked successful, so
                    // no rows are removed.
                    statement.executeUpdateDelete();
                    StorableAdvertisingDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                }
                finally {
                    StorableAdvertisingDao.this.database.endTransaction();
                    // The release comes after endTransaction and sits in the finally block, so the
                    // shared statement is returned even when the delete fails.
                    StorableAdvertisingDao.this.deleteAllStatement.release(statement);
                }
            }
        }, continuation);
    }
}
