/*
 * Decides whether the running device is supported and loads its device data file. A cached answer
 * in the SHARED_PREF_CLOUD_SESSION preferences is used for up to an hour; otherwise the device's
 * name is resolved through the DeviceName library, matched against a bundled JSON asset, and,
 * failing that, checked against the cloud after a login. All HTTP traffic goes through
 * sendRequestForAction, which builds the URL, opens mHttpsConnection and hands it to one of three
 * senders depending on which parameter maps are null. State is shared through the single static
 * instance, the preferences file, mHttpsConnection and the CloudDeviceData singleton. Callers log
 * in before querying, so the access token read back by the login is added to the later requests.
 */
package com.fendador.coloreyesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.fendador.ucpsdk.CloudDeviceData;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UcpExceptionType;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements DeviceName.Callback so that onFinished receives the result of the name lookup started
 * in getDeviceData.
 */
class Cloud implements DeviceName.Callback
{
        // Internal Key Constants
        static final String SHARED_PREF_DOES_HAVE_DOWNLOADED_CLOUD_FILE = "downloaded_cloud_file";
        /**
         * Boolean preference with the last support result; enoughTimeHasPassedForDeviceCheck
         * reports it when the last check was less than an hour ago.
         */
        static final String SHARED_PREF_IS_DEVICE_SUPPORTED  = "device_supported_key";
        /**
         * Preference holding the time of the last cloud check, in milliseconds since the epoch;
         * onFinished sets it back to 0 when the name lookup fails, so the next check skips the
         * hourly cache.
         */
        static final String SHARED_PREF_DAILY_CHECK_TIMEOUT_KEY = "daily_compatibility_timer";
        /**
         * Name of the one preferences file that holds every key here; clearSessionData empties all
         * of it, including the support and download flags.
         */
        static final String SHARED_PREF_CLOUD_SESSION = "xcloud_sessions";
        static final String SHARED_PREF_EXPIRATION_DATE = "expiration_date";
        /**
         * Also used as the query parameter name for the access token in sendRequestForAction.
         */
        static final String SHARED_PREF_ACCESS_TOKEN = "access_token";
        static final String SHARED_PREF_REFRESH_TOKEN = "refresh_token";
        static final String SHARED_PREF_UID_KEY = "uid";
        /**
         * Also used as the query parameter name for the API key in sendRequestForAction.
         */
        static final String SHARED_PREF_API_KEY = "api_key";
        static final String CECloudRequestHTTPErrorDomain = "com.fendador.xcloud.http.error.domain";
        /**
         * Default base address, used when CLOUD_URL_SETTING is not set as a system property.
         */
        static final String CECloudApiBaseKey = "https://us-central1-color-eye-cloud.cloudfunctions.net";
        /**
         * System property name read by getBaseUrlString; setting it with System.setProperty points
         * all requests at another base URL.
         */
        static final String CLOUD_URL_SETTING = "coloreye.cloud.url";
        static final String CECloudDeviceDataChangedNotification = "CECloudDeviceDataChangedNotification";



        /**
         * The current instance; getInstance() returns null until getInstance(String) has been
         * called with a non-empty key, and onFinished reaches the instance through it.
         */
        private static Cloud mCloud = null;
        private static final String LOG_TAG = "Cloud";

        /**
         * Connect and read timeout of 8000 ms, set on every connection as soon as it is opened.
         */
        private static final int EIGHT_SECONDS_TIMEOUT = 8000;
        /**
         * 60000 ms; the GET senders raise both timeouts to this value before connecting.
         */
        private static final int ONE_MINUTE_TIMEOUT = 60000;
        /**
         * 3600000 ms, one hour: the minimum gap between cloud checks.
         */
        private static final int ONE_HOUR_TIMEOUT = 3600000;
        private static final int EIGHT_HOUR_TIMEOUT = 28800000;

        /**
         * Added to the query of every request when non-empty.
         */
        private String mApiKey = "";
        /**
         * Set from CloudDeviceData after a login and added to every later request's query when
         * non-empty.
         */
        private String mAccessToken = null;
        private String mRefreshToken = null;
        private String mAccessTokenExpirationDate = null;
        private String mUid = null;
        /**
         * Holds the last URL built; sendRequestForAction replaces it on every request.
         */
        private URL mUrl;
        private CloudDeviceData mCloudDeviceData;
        /**
         * Told when device data changes and when login or local file loads finish.
         */
        private CloudListener mListener;
        /**
         * Kept so that the result computed later on onFinished's background thread can reach the
         * caller.
         */
        private CEListenerDeviceSupported mListenerDeviceSupported;
        /**
         * Created lazily from the first context passed to a public entry point;
         * sendRequestForAction, sendDownloadFileRequest and storeSessionData use it without that
         * check.
         */
        private SharedPreferences mSharedPreferences;
        /**
         * Set by getDeviceData and read by onFinished's thread for assets and cloud calls.
         */
        private Context mContext;
        /**
         * Retry counter for sendRequestForAction; it is reset to 0 after a success or after the
         * final failure.
         */
        private int mCloudConnectionAttempts = 0;
        private String mSuppliedLicenseKey;

        // MARK: HTTP Connection Variables
        private HttpsURLConnection mHttpsConnection;
        private static final String GET_REQUEST = "GET";
        private static final String POST_REQUEST = "POST";

        /**
         * Private so that instances are only made by getInstance(String), which rejects a null or
         * empty key.
         */
        private Cloud(String pApiKey)
        {
            mApiKey = pApiKey;
        }

        //MARK: Cloud Instantiation Methods
        public static Cloud getInstance()
        {
            // Returns the instance made by the last successful getInstance(String) call, or null
            // if there has been none.
            return mCloud;
        }

        /**
         * Creates a new instance of the Cloud object for the given API key and stores it as the
         * current instance.  Only a single instance is kept at any given time.
         *
         * @param pApiKey the API key sent with cloud requests.
         *
         * @return Cloud object or null if the api key is null or empty.
         */
        public static Cloud getInstance(String pApiKey)
        {
            // A null or empty key returns null and leaves any existing instance in place.
            if (pApiKey == null)
            {
                return null;
            }
            else if (pApiKey.isEmpty())
            {
                return null;
            }

            // Replaces any previous instance; its in-memory tokens and listeners are not carried
            // over, while values in the preferences file remain.
            mCloud = new Cloud(pApiKey);

            return mCloud;
        }


        //MARK: Cloud url getters
        public static URL getBaseUrl() throws MalformedURLException
        {
            // Throws MalformedURLException when the system property holds text that is not a URL.
            String baseUrlString = getBaseUrlString();
            return new URL(baseUrlString);
        }

        /**
         * The cloud's base URL: the setting CLOUD_URL_SETTING when given, else the fixed address.
         */
        static String getBaseUrlString()
        {
            return System.getProperty(CLOUD_URL_SETTING, CECloudApiBaseKey);
        }

        //MARK: Cloud listener
        /**
         * Sets up a listener to any cloud changes that take place.
         *
         * @param pListener the cloud listener which will call methods from the protocol.
         */
        public void setCloudListener(CloudListener pListener)
        {
            mListener = pListener;
        }

        //MARK: Device Check Method
        /**
         * Checks whether the device is supported.
         *
         * @param pContext context used for preferences and assets.
         * @param pLicenseKey the supplied license key.
         * @param pListenerDeviceSupported Listener used as a callback of if the device is supported.
         */
        public void isDeviceSupported(final Context pContext, final String pLicenseKey, CEListenerDeviceSupported pListenerDeviceSupported)
        {
            // Stored before the time check so that a later asynchronous result can be delivered.
            mListenerDeviceSupported = pListenerDeviceSupported;

            // Within the hour the helper has already answered the listener on this thread and
            // returns false, so no work is queued.
            if(enoughTimeHasPassedForDeviceCheck(pContext, pListenerDeviceSupported))
            {
                // The no-argument Handler binds to the calling thread's Looper, so this method
                // must be called on a thread that has one, such as the main thread; otherwise
                // Android throws a RuntimeException here.
                Handler handler = new Handler();

                // Posting defers getDeviceData until after this call returns, so the listener is
                // called later rather than inside isDeviceSupported.
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        getDeviceData(pContext, pLicenseKey);
                    }
                });
            }
        }

        //MARK: Device Check Helper Method
        private boolean enoughTimeHasPassedForDeviceCheck(Context pContext, CEListenerDeviceSupported pListenerDeviceSupported)
        {
            boolean shouldCheckInfoInCloud;

            if (mSharedPreferences == null)
            {
                mSharedPreferences = pContext.getSharedPreferences(SHARED_PREF_CLOUD_SESSION, Context.MODE_PRIVATE);
            }

            // A missing timestamp reads as 0, so the first call ever always reaches the cloud
            // path.
            long millis = mSharedPreferences.getLong(SHARED_PREF_DAILY_CHECK_TIMEOUT_KEY, 0);

            long currentTime = System.currentTimeMillis();
            long result = currentTime - millis;

            // Example: last check at 10:00 and a call at 10:30 gives 1,800,000 < 3,600,000, so the
            // cached answer is used. A clock set back before the stored time gives a negative
            // result, which also takes this branch.
            if(result < ONE_HOUR_TIMEOUT)
            {
                // Reads false when no result has been stored yet.
                boolean isSupported = mSharedPreferences.getBoolean(SHARED_PREF_IS_DEVICE_SUPPORTED, false);
                CEException notSupportedException = null;

                if(!isSupported)
                {
                    notSupportedException = new CEException("Device not supported, but will check again in the cloud later.", UcpExceptionType.DEVICE_NOT_SUPPORTED, Thread.currentThread().getStackTrace());
                }

                // Called synchronously on the caller's thread, with an exception only when the
                // cached answer is "not supported".
                pListenerDeviceSupported.isDeviceSupported(isSupported, notSupportedException);

                shouldCheckInfoInCloud = false;
            }
            else
            {
                shouldCheckInfoInCloud = true;

                // The new timestamp is written before the cloud check runs, so a second call
                // within the hour gets the cached answer even while the first is still in flight.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putLong(SHARED_PREF_DAILY_CHECK_TIMEOUT_KEY, System.currentTimeMillis());
                // commit writes synchronously, so the timestamp is on disk before the Handler
                // post.
                editor.commit();
            }

            return shouldCheckInfoInCloud;
        }

        //MARK: Device Check Helper Method
        private void getDeviceData(Context pContext, String pLicenseKey)
        {
            // Saved for onFinished, which runs later on its own thread and has no context
            // argument.
            mContext = pContext;
            mSuppliedLicenseKey = pLicenseKey;

            if (mSharedPreferences == null)
            {
                mSharedPreferences = mContext.getSharedPreferences(SHARED_PREF_CLOUD_SESSION, Context.MODE_PRIVATE);
            }

            // Becomes true once a device file has been loaded from assets or downloaded; after
            // that, support is reported immediately with no name lookup and no network.
            boolean hasDownloadedCloudFile = mSharedPreferences.getBoolean(SHARED_PREF_DOES_HAVE_DOWNLOADED_CLOUD_FILE, false);

            if(hasDownloadedCloudFile)
            {
                if(mListenerDeviceSupported != null)
                {
                    mListenerDeviceSupported.isDeviceSupported(true, null);
                }
            }
            else
            {
                // DeviceName resolves the device's name and calls back onFinished with either the
                // info or an exception.
                DeviceName.with(pContext).request(this);
            }
        }

        //MARK: Device Name Request Callback
        @Override
        public void onFinished(final DeviceName.DeviceInfo pDeviceInfo, final Exception pNetworkException)
        {
            // The asset and cloud work runs on a new thread because the callback may arrive on the
            // main thread, where Android forbids network calls; the listener is therefore called
            // from this background thread.
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    final boolean[] deviceSupported = {false};
                    CEException supportException = null;

                    // A non-null exception means the name lookup failed, so neither the asset nor
                    // the cloud can be matched.
                    if(pNetworkException == null)
                    {
                        AssetManager assetManager = mContext.getAssets();
                        String deviceName = pDeviceInfo.getName();

                        // Stored in the CloudDeviceData singleton because
                        // getDeviceSupportInformationFromCloud reads the name from there.
                        CloudDeviceData.getInstance().mDeviceName = deviceName;

                        // The asset name is the device name plus ".json", matched
                        // case-insensitively; for example "Model X" matches an asset named "model
                        // x.JSON".
                        deviceName += ".json";

                        boolean deviceFileFound = false;

                        try
                        {
                            // list("") returns the files at the root of the assets directory.
                            String[] assetFiles = assetManager.list("");

                            if(assetFiles.length > 0)
                            {
                                for (String rawFile : assetFiles)
                                {
                                    // The loop does not stop at a match, so every asset whose name
                                    // matches is loaded in turn.
                                    if (rawFile.equalsIgnoreCase(deviceName))
                                    {
                                        final Cloud cloud = Cloud.getInstance();

                                        // requestLocalFileLoad sets the support and download
                                        // flags, so later getDeviceData calls return early.
                                        cloud.requestLocalFileLoad(mContext, assetManager, rawFile);
                                        // Set only after the load returns; if the load throws,
                                        // this stays false and the cloud path below runs instead.
                                        deviceFileFound = true;
                                    }
                                }
                            }
                        } catch (IOException ae)
                        {
                            Log.d(LOG_TAG, "An issue occurred accessing the assets directory looking for json device files.");
                        } catch (UcpException e)
                        {
                            Log.d(LOG_TAG, "The internal local device file for the phone could not be found.  Will check the cloud for device support.");
                        }

                        if (!deviceFileFound)
                        {
                            try
                            {
                                // The login comes first so that its access token is added to the
                                // query that follows.
                                loginToCloud(mContext);

                                getDeviceSupportInformationFromCloud(mContext);
                                // Support counts as true once both calls return without an
                                // exception; no file is downloaded on this path.
                                deviceSupported[0] = true;

                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                editor.putBoolean(SHARED_PREF_IS_DEVICE_SUPPORTED, true);
                                editor.commit();
                            } catch (UcpException e)
                            {
                                e.printStackTrace();
                                // Keeps the type of the underlying failure, such as
                                // CLOUD_NEEDED_FOR_INITIAL_SUPPORT after the retries run out.
                                supportException = new CEException("An issue checking whether the device is supported.", e.getExceptionType(), e.getStackTrace());
                            }
                        }
                        else
                        {
                            deviceSupported[0] = true;
                        }
                    }
                    else
                    {
                        // A zero timestamp makes the next isDeviceSupported call skip the hourly
                        // cache and try again.
                        supportException = new CEException("An initial connection to check for device compatibility needed.", UcpExceptionType.CLOUD_NEEDED_FOR_INITIAL_SUPPORT, Thread.currentThread().getStackTrace());

                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putLong(SHARED_PREF_DAILY_CHECK_TIMEOUT_KEY, 0);
                        editor.commit();
                    }

                    // The listener is called on this background thread, not on the thread that
                    // called isDeviceSupported.
                    if(mListenerDeviceSupported != null)
                    {
                        mListenerDeviceSupported.isDeviceSupported(deviceSupported[0], supportException);
                    }
                }
            });

            t.start();
        }

        //MARK: Various Cloud Methods
        private void loadSessionData(Context pContext)
        {
            // Missing values read as "" rather than null, so loginToCloud leaves the id out when
            // none is stored.
            mAccessToken = mSharedPreferences.getString(SHARED_PREF_ACCESS_TOKEN,"");
            mRefreshToken = mSharedPreferences.getString(SHARED_PREF_REFRESH_TOKEN,"");
            mAccessTokenExpirationDate = mSharedPreferences.getString(SHARED_PREF_EXPIRATION_DATE,"");
            mUid = mSharedPreferences.getString(SHARED_PREF_UID_KEY,"");

            try
            {
                // mUrl gets the base URL here; sendRequestForAction replaces it with the full
                // request URL.
                mUrl = Cloud.getBaseUrl();
            }
            catch (MalformedURLException e)
            {
                // On a malformed base URL, only a log entry is written and mUrl keeps its previous
                // value.
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }

        public void setCloudDeviceData(CloudDeviceData pCloudDeviceData)
        {
            // The listener is notified even when the same object is passed in again.
            if(pCloudDeviceData != mCloudDeviceData)
            {
                mCloudDeviceData = pCloudDeviceData;
            }

            if(mListener != null)
            {
                mListener.onCloudDataUpdated();
            }
        }

        void closeCloudConnection()
        {
            // The connection is nulled after disconnecting, so repeated calls do nothing.
            if (mHttpsConnection != null)
            {
                mHttpsConnection.disconnect();
                mHttpsConnection = null;
            }
        }

        public void loginToCloud(Context pContext) throws UcpException
        {
            // A non-null map, even an empty one, makes sendRequestForAction send a POST through
            // sendLoginRequest.
            String route = CloudJsonParser.JSON_ACTION_LOGIN_QUERY;
            LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();

            if (mSharedPreferences == null)
            {
                mSharedPreferences = pContext.getSharedPreferences(SHARED_PREF_CLOUD_SESSION, Context.MODE_PRIVATE);
            }

            loadSessionData(pContext);

            // The id is sent only when one was stored by an earlier storeSessionData call.
            if(mUid != null && !mUid.equals(""))
            {
                postParams.put(CloudJsonParser.JSON_ID_DATA, mUid);
            }

            sendRequestForAction(pContext, route, postParams, null);
        }

        public void getDeviceSupportInformationFromCloud(Context pContext) throws UcpException
        {
            if(mSharedPreferences == null)
            {
                mSharedPreferences = pContext.getSharedPreferences(SHARED_PREF_CLOUD_SESSION, Context.MODE_PRIVATE);
            }

            CloudDeviceData cloudDeviceData = CloudDeviceData.getInstance();
            String encodedDeviceName;

            try
            {
                // Encoded so that spaces and symbols survive in the query string; URLEncoder turns
                // "Model X" into "Model+X".
                encodedDeviceName = URLEncoder.encode(cloudDeviceData.mDeviceName,"utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new UcpException("Device name format exception", UcpExceptionType.CLOUD_CONNECTION_ISSUE, e.getStackTrace());
            }

            String route = CloudJsonParser.JSON_ACTION_FILE_QUERY;
            LinkedHashMap<String, String> getParamsHashMap = new LinkedHashMap<String, String>();

            // The LinkedHashMap keeps these three parameters in insertion order after the API key
            // and token in the URL.
            getParamsHashMap.put(CloudJsonParser.JSON_FIELD, CloudJsonParser.JSON_METADATA_DEVICE_TAG);
            getParamsHashMap.put(CloudJsonParser.JSON_DEVICE_HEADER, encodedDeviceName);
            getParamsHashMap.put(CloudJsonParser.JSON_FILE_TYPE_HEADER, CloudJsonParser.JSON_FILE_TYPE);

            // Only getParams is set, so sendRequestForAction uses sendRequestForDeviceInfo, which
            // parses the response with readCloudFileInfoFromJsonStream.
            sendRequestForAction(pContext, route, null, getParamsHashMap);
        }

        public void downloadCloudData(Context pContext) throws UcpException
        {
            String route = CloudJsonParser.JSON_FILE_DOWNLOAD_HEADER + CloudJsonParser.JSON_URL_SEPARATOR;
            CloudDeviceData cloudDeviceData = CloudDeviceData.getInstance();

            // mFileId must already be set in the CloudDeviceData singleton before this call, or
            // the route ends in "null".
            route += cloudDeviceData.mFileId;

            // Both maps null makes sendRequestForAction issue a GET through
            // sendDownloadFileRequest.
            sendRequestForAction(pContext, route, null, null);
        }

        public void requestLocalFileLoad(Context context, AssetManager pAssetManager, String pFileName) throws UcpException
        {
            InputStream inputStream = null;

            try
            {
                // AssetManager.open throws an IOException for a missing asset, which becomes a
                // CLOUD_CONNECTION_ISSUE UcpException below.
                inputStream = pAssetManager.open(pFileName);

                if (inputStream != null)
                {
                    CloudJsonParser parser = new CloudJsonParser();

                    // The flags are written only after the parse call returns, so a parse failure
                    // leaves the device unmarked.
                    parser.readCloudFileFromJsonStream(inputStream);

                    if (mSharedPreferences == null)
                    {
                        mSharedPreferences = context.getSharedPreferences(SHARED_PREF_CLOUD_SESSION, Context.MODE_PRIVATE);
                    }

                    SharedPreferences.Editor editor = mSharedPreferences.edit();

                    editor.putBoolean(SHARED_PREF_IS_DEVICE_SUPPORTED, true);
                    editor.putBoolean(SHARED_PREF_DOES_HAVE_DOWNLOADED_CLOUD_FILE, true);
                    editor.commit();
                }
            }
            catch (UnknownHostException e)
            {
                throw new UcpException("A license key was not provided to the SDK, or the license key provided does not match internal records.", UcpExceptionType.NO_VALID_LICENSE_KEY_PROVIDED, Thread.currentThread().getStackTrace());
            }
            catch (UnknownServiceException e)
            {
                throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
            }
            catch (IOException e)
            {
                throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
            }
            catch (IllegalStateException ise)
            {
                Log.e("HttpsUrlConnection", "Illegal state exception");
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }

            // Reached only when no exception was thrown; null is passed because a local load
            // yields no CloudDeviceData object.
            if(mListener != null)
            {
                mListener.onCloudRequestCompleted(null);
            }
        }

        private void sendLoginRequest(Context pContext, LinkedHashMap<String, String> postParams) throws UcpException
        {
            // Precondition: sendRequestForAction has opened mHttpsConnection and set POST;
            // setDoOutput must come before getOutputStream.
            mHttpsConnection.setDoInput(true);
            mHttpsConnection.setDoOutput(true);

            CloudDeviceData cloudDeviceData = null;
            InputStream inputStream = null;

            try
            {
                // The map is sent as one JSON object, for example a single id entry becomes
                // {"key":"value"}; writing the body opens the connection.
                mHttpsConnection.getOutputStream().write(new JSONObject(postParams).toString().getBytes(StandardCharsets.UTF_8));
                int responseCode = mHttpsConnection.getResponseCode();

                // Any status other than 200 or 401 falls through to getInputStream, which throws
                // an IOException for error statuses; that is reported as CLOUD_CONNECTION_ISSUE.
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {
                    // Success; the response body is read below.
                }
                else if(responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED)
                {
                    UcpException ucpException;

                    ucpException = new UcpException("Unauthorized use of the reference card detected.", UcpExceptionType.NO_VALID_LICENSE_KEY_PROVIDED, Thread.currentThread().getStackTrace());

                    // The exception is stored in CloudDeviceData before it is thrown, so readers
                    // of the singleton can see why the login failed.
                    CloudDeviceData.getInstance().setUcpException(ucpException);

                    // Not caught by this method's handlers, so it reaches sendRequestForAction,
                    // which may retry.
                    throw ucpException;
                }

                inputStream = mHttpsConnection.getInputStream();

                if (inputStream != null)
                {
                    CloudJsonParser parser = new CloudJsonParser();

                    cloudDeviceData = parser.readCloudObjectFromJsonStream(pContext, inputStream);
                }
            }
            catch (UnknownHostException e)
            {
                throw new UcpException("A license key was not provided to the SDK, or the license key provided does not match internal records.", UcpExceptionType.NO_VALID_LICENSE_KEY_PROVIDED, Thread.currentThread().getStackTrace());
            }
            catch (UnknownServiceException e)
            {
                throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
            }
            catch (IOException e)
            {
                throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
            }
            catch(IllegalStateException ise)
            {
                Log.e("HttpsUrlConnection", "Illegal state exception");
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                        mHttpsConnection.disconnect();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }

            // The tokens are read back from the CloudDeviceData singleton, so the next request's
            // URL carries the new access token.
            mAccessToken = CloudDeviceData.getInstance().mAccessToken;
            mRefreshToken = CloudDeviceData.getInstance().mRefreshToken;

            if(mListener != null)
            {
                // Receives the parsed data, or null when no input stream was obtained.
                mListener.onCloudRequestCompleted(cloudDeviceData);
            }
        }

        public void sendDownloadFileRequest(Context pContext) throws UcpException
        {
            InputStream inputStream = null;

            try
            {
                // MARK: NOTE: Anything to be done prior to processing the path should be
                // done within the try block.

                // MARK: 1. Start by trying to connect to the https urlConnection.
                mHttpsConnection.setAllowUserInteraction(false);
                // These settings must come before getResponseCode, which opens the connection;
                // they replace the 8 second timeouts with 60 seconds.
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(false);
                mHttpsConnection.setConnectTimeout(ONE_MINUTE_TIMEOUT);
                mHttpsConnection.setReadTimeout(ONE_MINUTE_TIMEOUT);

                int responseCode = mHttpsConnection.getResponseCode();

                // 200 and 201 both count as success.
                if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_CREATED))
                {
                    // MARK: 2. Get the input stream for processing the response
                    inputStream = mHttpsConnection.getInputStream();

                    CloudJsonParser parser = new CloudJsonParser();

                    parser.readCloudFileFromJsonStream(inputStream);

                    // Uses mSharedPreferences without a null check; the public entry points set it
                    // before any request.
                    SharedPreferences.Editor editor = mSharedPreferences.edit();

                    editor.putBoolean(SHARED_PREF_IS_DEVICE_SUPPORTED, true);
                    editor.putBoolean(SHARED_PREF_DOES_HAVE_DOWNLOADED_CLOUD_FILE, true);
                    editor.commit();
                } else
                {
                    // Any other status throws a UcpException, which sendRequestForAction's catch
                    // may turn into a retry.
                    throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
                }
            }
            catch (IOException ae)
            {
                throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
            }
            catch (NullPointerException npe)
            {
                // A NullPointerException, for example from a missing connection, is reported as a
                // connection issue.
                throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
            }
            catch(IllegalStateException ise)
            {
                Log.e("HttpsUrlConnection", "Illegal state exception");
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }

            // Runs after a successful download; SharedPreferences treats putString with a null
            // value as removing that key.
            storeSessionData();
        }

        public void sendRequestForDeviceInfo(Context pContext) throws UcpException
        {
            InputStream inputStream = null;

            try
            {
                // MARK: NOTE: Anything to be done prior to processing the path should be
                // done within the try block.

                // MARK: 1. Start by trying to connect to the https urlConnection.
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(false);
                mHttpsConnection.setConnectTimeout(ONE_MINUTE_TIMEOUT);
                mHttpsConnection.setReadTimeout(ONE_MINUTE_TIMEOUT);

                int responseCode = mHttpsConnection.getResponseCode();

                // Unlike the download path, a success here sets no preference flags.
                if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_CREATED))
                {
                    // MARK: 2. Get the input stream for processing the response
                    inputStream = mHttpsConnection.getInputStream();

                    CloudJsonParser parser = new CloudJsonParser();

                    // The parser receives the context along with the response body of the file
                    // info query.
                    parser.readCloudFileInfoFromJsonStream(pContext, inputStream);
                } else
                {
                    throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
                }
            }
            catch (IOException ae)
            {
                throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
            }
            catch (NullPointerException npe)
            {
                throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, Thread.currentThread().getStackTrace());
            }
            catch(IllegalStateException ise)
            {
                Log.e("HttpsUrlConnection", "Illegal state exception");
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }

        public void sendRequestForAction(Context pContext, String pRoute, LinkedHashMap<String, String> postParams, LinkedHashMap<String, String> getParams) throws UcpException
        {
            //This is the one function called to make any type of network request
            try
            {
                // Every request goes through this method: the route is appended after "/api/1/" on
                // the base URL, so "files" becomes ".../api/1/files".
                String finalRoute = getBaseUrlString() + CloudJsonParser.JSON_API_KEY_URL + pRoute;

                // The API key goes first, then the access token, then getParams in insertion
                // order; empty values are left out.
                LinkedHashMap<String, String> finalGetParams = new LinkedHashMap<String, String>();

                if (mApiKey != null && !mApiKey.equals(""))
                {
                    finalGetParams.put(SHARED_PREF_API_KEY, mApiKey);
                }
                if (mAccessToken != null && !mAccessToken.equals(""))
                {
                    finalGetParams.put(SHARED_PREF_ACCESS_TOKEN, mAccessToken);
                }

                // Enumerate array to build the string
                ArrayList<String> item = new ArrayList<>();

                for (Map.Entry<String, String> entry : finalGetParams.entrySet())
                {
                    // Each item is key, field separator, value; apart from the device name, values
                    // are not URL-encoded.
                    item.add(entry.getKey() + CloudJsonParser.JSON_FIELD_SEPARATOR + entry.getValue());
                }

                if (getParams != null)
                {
                    for (Map.Entry<String, String> entry : getParams.entrySet())
                    {
                        item.add(entry.getKey() + CloudJsonParser.JSON_FIELD_SEPARATOR + entry.getValue());
                    }
                }

                String paramString = "";

                if (item.size() > 0)
                {
                    // All items but the last get a query separator after them and the last is
                    // appended alone, so there is no trailing separator: three items give a,
                    // separator, b, separator, c.
                    for (int i = 0; i < item.size() - 1; i++)
                    {
                        paramString += item.get(i) + CloudJsonParser.JSON_QUERY_SEPARATOR;
                    }
                    paramString += item.get(item.size() - 1);
                }

                // The separator before the query is added only when at least one parameter exists.
                if (!paramString.equals(""))
                {
                    finalRoute += CloudJsonParser.JSON_ACTION_URL_SEPARATOR;
                    finalRoute += paramString;
                }

                mUrl = new URL(finalRoute);

                // The cast requires an https base URL; a plain http setting would make
                // openConnection return a type that is not HttpsURLConnection.
                mHttpsConnection = (HttpsURLConnection) mUrl.openConnection();
                // The 8 second defaults apply to POST requests; the GET senders raise them to 60
                // seconds.
                mHttpsConnection.setReadTimeout(EIGHT_SECONDS_TIMEOUT);
                mHttpsConnection.setConnectTimeout(EIGHT_SECONDS_TIMEOUT);
                mHttpsConnection.setRequestProperty(CloudJsonParser.JSON_CONTENT_TYPE, CloudJsonParser.JSON_APPLICATION_TYPE);


                // The request kind is chosen from which maps are non-null. Non-null postParams
                // means a POST of the map as a JSON body sent through sendLoginRequest, even when
                // the map is empty. Both maps null means a file download. Only getParams set means
                // a device info query.
                if (postParams != null)
                {
                    mHttpsConnection.setRequestMethod(POST_REQUEST);
                    sendLoginRequest(pContext, postParams);
                }
                // Send Get Parameters and Argument with the URL
                else if (postParams == null && getParams == null)
                {
                    mHttpsConnection.setRequestMethod(GET_REQUEST);
                    sendDownloadFileRequest(pContext);
                }
                else
                {
                    mHttpsConnection.setRequestMethod(GET_REQUEST);
                    sendRequestForDeviceInfo(pContext);
                }
                // Reached only after the sender returns normally, so the next request starts
                // counting retries from zero.
                mCloudConnectionAttempts = 0;
            }
            catch (IOException ae)
            {
                // With a cloud file already downloaded, a failure is reported at once with no
                // retry.
                if (mSharedPreferences.getBoolean(SHARED_PREF_DOES_HAVE_DOWNLOADED_CLOUD_FILE, false))
                {
                    throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, ae.getStackTrace());
                }
                else
                {
                    // Retries only happen while no cloud file has been downloaded. Each request
                    // gets three tries (attempts 0, 1 and 2): the counter is reset when a request
                    // succeeds or gives up.
                    if (mCloudConnectionAttempts >= 2)
                    {
                        mCloudConnectionAttempts = 0;
                        throw new UcpException("A download of a necessary file could be retrieved.", UcpExceptionType.CLOUD_NEEDED_FOR_INITIAL_SUPPORT, ae.getStackTrace());
                    }
                    else
                    {
                        // Waits one second on the calling thread before trying again; three
                        // failures in a row block it for about two seconds in total.
                        sleep(1000);

                        mCloudConnectionAttempts++;
                        // A retry that succeeds returns normally, and the caller never sees the
                        // earlier failures.
                        sendRequestForAction(pContext, pRoute, postParams, getParams);
                    }
                }
            }
            catch (UcpException e)
            {
                // UcpExceptions from the senders, such as a 401 or a non-2xx status, follow the
                // same retry rule as IOExceptions.
                if (mSharedPreferences.getBoolean(SHARED_PREF_DOES_HAVE_DOWNLOADED_CLOUD_FILE, false))
                {
                    throw new UcpException("There was an issue connecting with the cloud.", UcpExceptionType.CLOUD_CONNECTION_ISSUE, e.getStackTrace());
                }
                else
                {
                    // Trace: attempt 0 fails and the counter becomes 1; attempt 1 fails and it
                    // becomes 2; attempt 2 fails, so the counter is reset and
                    // CLOUD_NEEDED_FOR_INITIAL_SUPPORT is thrown.
                    if (mCloudConnectionAttempts >= 2)
                    {
                        mCloudConnectionAttempts = 0;
                        throw new UcpException("A download of a necessary file could be retrieved.", UcpExceptionType.CLOUD_NEEDED_FOR_INITIAL_SUPPORT, e.getStackTrace());
                    }
                    else
                    {
                        sleep(1000);

                        mCloudConnectionAttempts++;
                        sendRequestForAction(pContext, pRoute, postParams, getParams);
                    }
                }
            }
        }

        private void sleep(long milliseconds)
        {
            try
            {
                // An interrupt is logged and ignored, so the retry goes ahead after a shorter
                // wait.
                Thread.sleep(milliseconds);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        public void clearSessionData()
        {
            mAccessTokenExpirationDate = null;
            mAccessToken = null;
            mRefreshToken = null;
            mUid = null;

            // The in-memory fields are cleared even when no preferences have been opened yet.
            if (mSharedPreferences == null)
            {
                return;
            }

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // clear empties the whole file, including the support flag, download flag and check
            // timestamp, so the next isDeviceSupported call goes back to the cloud.
            editor.clear();
            editor.commit();
        }

        public void storeSessionData()
        {
            // Requires mSharedPreferences to be set already; the expiration date is not written
            // here.
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            editor.putString(SHARED_PREF_ACCESS_TOKEN, mAccessToken);
            editor.putString(SHARED_PREF_REFRESH_TOKEN, mRefreshToken);
            editor.putString(SHARED_PREF_UID_KEY, mUid);
            editor.putString(SHARED_PREF_API_KEY, mApiKey);

            editor.commit();
        }

        public void checkForNewCloudDeviceData(Context pContext) throws UcpException
        {
            if(mSharedPreferences == null)
            {
                mSharedPreferences = pContext.getSharedPreferences(SHARED_PREF_CLOUD_SESSION, Context.MODE_PRIVATE);
            }

            // When a file was downloaded before and a stored copy exists, it is loaded into the
            // singleton first, so the stored data is present before the network calls run.
            if (mSharedPreferences.getBoolean(SHARED_PREF_DOES_HAVE_DOWNLOADED_CLOUD_FILE, false))
            {
                CloudDeviceData previousCloudDeviceData = CloudDeviceData.getInstance().getPreviouslyStoredCloudData(pContext);

                if(previousCloudDeviceData != null)
                {
                    CloudDeviceData.getInstance().loadStoredData(pContext);
                }
            }

            // The login must come first so that its access token is added to the support query.
            loginToCloud(pContext);
            getDeviceSupportInformationFromCloud(pContext);

            // The stored copy is read again so it can be compared with the version held in the
            // singleton after the query.
            CloudDeviceData previousCloudDeviceData = CloudDeviceData.getInstance().getPreviouslyStoredCloudData(pContext);

            CloudDeviceData currentCloudDeviceData = CloudDeviceData.getInstance();

            // Downloads when nothing is stored or the cloud version is newer: stored 3 and cloud 4
            // downloads, while 4 and 4 keeps the stored data.
            if(previousCloudDeviceData == null || currentCloudDeviceData.mFileVersion > previousCloudDeviceData.mFileVersion)
            {
                downloadCloudData(pContext);

                // Stored right after the download so that the next comparison uses the new
                // version.
                CloudDeviceData.getInstance().storeCloudDeviceData(pContext);
            }
            else
            {
                // An equal or older cloud version puts the stored data back into the singleton.
                CloudDeviceData.getInstance().loadStoredData(pContext);
            }
        }
}
