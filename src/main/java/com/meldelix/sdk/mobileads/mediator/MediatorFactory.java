/*
 * Creates a mediator for a MediatorType by loading its class by name through reflection, and
 * returns null when the type is unknown or the class cannot be built.
 */
package com.meldelix.sdk.mobileads.mediator;

import com.meldelix.sdk.mobileads.util.AdLog;

public class MediatorFactory {

    private static final String LOG_TAG = MediatorFactory.class.getSimpleName();

    /**
     * The classes are named as strings, so this module compiles and runs even when a mediator
     * class is absent.
     */
    static final String GAM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.GAMMediator";
    static final String HELIUM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.HeliumMediator";

    public static Mediator create(MediatorType mediatorType) {

        Mediator mediator = null;
        String mediatorClassName = getMediatorClass(mediatorType);
        if (mediatorClassName == null) {
            AdLog.e(LOG_TAG, "Invalid mediator type: " + mediatorType);
            return null;
        }

        try {
            // The class needs a public no-argument constructor and must implement Mediator.
            mediator = (Mediator) Class.forName(mediatorClassName).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            AdLog.d(LOG_TAG, mediatorClassName + " class not found!");
        } catch (Exception e) {
            // Any other reflection or constructor failure is logged and null is returned.
            AdLog.d(LOG_TAG, e.getMessage());
        }
        return mediator;
    }

    private static String getMediatorClass(MediatorType mediatorType) {
        if (mediatorType == null) {
            return null;
        }

        switch (mediatorType) {
            case GAM:
                return GAM_MEDIATOR_CLASS_NAME;
            case HELIUM:
                return HELIUM_MEDIATOR_CLASS_NAME;
        }

        return null;
    }

}
