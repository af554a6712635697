package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixImpressionData;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;

/**
 * UnityAdsDelegate is an implementation of {@link AdsDelegate} that publishes
 * credit information by serializing credit information and passing it to the
 * Unity library that is expected to be running the application behind the
 * scenes. The object name that is used to figure out which object to send the
 * message to is passed during construction.
 */
public class UnityAdsDelegate implements AdsDelegate, UnityNativeInterface {
    private static String LOG_TAG = "UnityAdsDelegate";

    /**
     * The default message to send Unity when processing events. We send the
     * source as an empty string since do not know what the source is and the
     * payload as an empty string since there is not payload to deliver.
     */
    private final String UNITY_DEFAULT_MESSAGE = ":";

    /**
     * A null object name makes every callback of this delegate a no-op, because Unity needs a
     * target object to receive a message.
     */
    private String m_unityObjectName;

    /**
     * Instances a new UnityAdsDelegate and configures it to send events
     * originating in Unity to the correct object.
     * 
     * @param unityObjectName
     *            the object name in the Unity app that code should route
     *            messages to.
     */
    public UnityAdsDelegate(final String unityObjectName) {
        m_unityObjectName = unityObjectName;
    }

    /**
     * Sends information concerning the {@link IncentivizedCredit} to Unity by
     * passing a message with a serialized version of the credit object.
     * 
     * @param credit
     *            is the credit that is available.
     */
    @Override
    public void processCredit(final IncentivizedCredit credit) {
        if (m_unityObjectName == null) {
            return;
        }

        // Credits without an impression id are dropped, since saveCredit below stores the credit
        // under that id.
        if (credit.getImpressionId() == null) {
            return;
        }

        // The steps run serialize, save, send, so Unity only hears of a credit that has already
        // been stored.
        try {
            // Serializing first means a JSONException leaves the credit neither saved nor sent.
            final String json = UnityHelper.serializeUnityCredit(credit);
            UnityHelper.saveCredit(credit.getImpressionId(), credit);
            UnityHelper.sendMessageInBackground(m_unityObjectName,
                    "OnCreditAvailable", json);
        } catch (final JSONException e) {
            AdLog.e(LOG_TAG, String.format(
                    "processCredit(): failed to send credit to Unity, "
                            + "impressionId=%s", credit.getImpressionId()));
        }
    }

    /**
     * Sends a session start successful message to Unity with the source and
     * payload information.
     * 
     * @param source
     *            the SDK supplier that initialized
     * @param payload
     *            additional data about the event.
     */
    @Override
    public void sessionStartSuccessful(final String source, final String payload) {
        if (m_unityObjectName == null) {
            return;
        }

        // Unity receives source and payload joined by a single colon; a null argument is
        // concatenated as the text "null".
        final String payloadString = source + ":" + payload;
        UnityHelper.sendMessageInBackground(m_unityObjectName,
                "OnSessionStartSuccess", payloadString);
    }

    /**
     * Sends a session start failure message to Unity with the source and error
     * information.
     * 
     * @param source
     *            the SDK supplier that had a failure
     * @param payload
     *            additional data about the event.
     */
    @Override
    public void sessionStartFailure(final String source, final String payload) {
        if (m_unityObjectName == null) {
            return;
        }

        final String payloadString = source + ":" + payload;
        UnityHelper.sendMessageInBackground(m_unityObjectName,
                "OnSessionStartFailure", payloadString);
    }

    /**
     * Sends a mediator sdk initialization finished.
     * 
     * @param source
     *            the SDK supplier that was initialized
     * @param payload
     *            additional data about the event.
     */
    @Override
    public void mediatorSdkInitializationFinished(final String source,
            final String payload) {
        if (m_unityObjectName == null) {
            return;
        }

        final String payloadString = source + ":" + payload;
        UnityHelper.sendMessageInBackground(m_unityObjectName,
                "OnMediatorSdkInitializationFinished", payloadString);
    }

    /**
     * Sends a did track impression message to Unity indicating that a tracking
     * event happened with the specified source in the payload.
     * 
     * @param data
     *            that helps determine the source of the did track event
     */
    @Override
    public void didTrackImpression(final MeldelixImpressionData data) {
        if (m_unityObjectName == null) {
            return;
        }

        // A null data object still notifies Unity, with an empty source and an empty payload on
        // either side of the colon.
        String message = UNITY_DEFAULT_MESSAGE;
        if (data != null) {
            message = data.getSource() + ":" + data.getImpressionData();
        }

        UnityHelper.sendMessageInBackground(m_unityObjectName,
                "OnDidTrackImpression", message);
    }
}
