package fi.selbenix.common.privacypolicy;

import java.util.List;

/** The user's privacy choices: IAB TCF and US privacy strings and the accepted consent keys. */
public interface PrivacyPolicyConsentInterface {
    /** Listeners are told of every change of the consent. */
    void addListener(PrivacyPolicyConsentListener listener);

    String getIabString();

    String getUsString();

    List<String> getAcceptedKeys();

    /** The consent as analytics reports it. */
    String getAnalyticsPrivacyPolicyConsentString();

    boolean hasPrivacyConsentForKey(String key);
}
