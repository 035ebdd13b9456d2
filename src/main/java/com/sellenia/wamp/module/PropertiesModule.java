/*
 * Wraps the lookups of the login, offerings and signup URLs in lazy Observables, so no request
 * runs until something subscribes. On subscription, each observable resolves a country code and an
 * operator code, then asks PropertiesService for the URL, emits that one value and completes. The
 * two codes come from the Config overrides when they are set, otherwise from the SIM values that
 * the telephony service reports. A RestError from the service reaches the subscriber through
 * onError. The single shared instance is created on the first getInstance call.
 */
package com.sellenia.wamp.module;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sellenia.wamp.App;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.PropertiesService;

import rx.Observable;
import rx.Subscriber;

public class PropertiesModule {
    /**
     * Static, so once created the same instance is returned by every later getInstance call for
     * the life of the process.
     */
    private static PropertiesModule instance;

    private PropertiesModule() {
    }

    public static PropertiesModule getInstance() {
        if (instance == null) {
            instance = new PropertiesModule();
        }

        return instance;
    }

    public Observable<String> getLoginUrl() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    TelephonyManager telManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    // A non-null Config.SIM_COUNTRY_ISO wins even when a SIM reports a different
                    // country; the SIM's country ISO is read only when the override is null.
                    String countryCode = Config.SIM_COUNTRY_ISO != null ? Config.SIM_COUNTRY_ISO : telManager.getSimCountryIso();
                    // The operator code follows the same rule: Config.SIM_OPERATOR when set,
                    // otherwise the SIM operator from TelephonyManager.
                    String operatorCode = Config.SIM_OPERATOR != null ? Config.SIM_OPERATOR : telManager.getSimOperator();
                    subscriber.onNext(PropertiesService.getLoginUrl(countryCode, operatorCode));
                    subscriber.onCompleted();
                } catch (RestError e) {
                    e.printStackTrace();
                    // Only RestError is caught here, and after onError the subscriber never
                    // receives onCompleted.
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<String> getOfferingsUrl() {
        // Passes a null token, which the overload treats like an empty one, so the URL is
        // requested without any authentication token.
        return getOfferingsUrl(null);
    }

    public Observable<String> getOfferingsUrl(final String authenticationToken) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    TelephonyManager telManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    String countryCode = Config.SIM_COUNTRY_ISO != null ? Config.SIM_COUNTRY_ISO : telManager.getSimCountryIso();
                    String operatorCode = Config.SIM_OPERATOR != null ? Config.SIM_OPERATOR : telManager.getSimOperator();

                    // Null and empty tokens both select the two-argument service call. Any other
                    // token is sent as the third argument, so an empty string never reaches the
                    // service.
                    if (authenticationToken == null || authenticationToken.isEmpty()) {
                        subscriber.onNext(PropertiesService.getOfferingsUrl(countryCode, operatorCode));
                    } else {
                        subscriber.onNext(PropertiesService.getOfferingsUrl(countryCode, operatorCode, authenticationToken));
                    }
                    subscriber.onCompleted();
                } catch (RestError e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<String> getSignupUrl() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    TelephonyManager telManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    String countryCode = Config.SIM_COUNTRY_ISO != null ? Config.SIM_COUNTRY_ISO : telManager.getSimCountryIso();
                    String operatorCode = Config.SIM_OPERATOR != null ? Config.SIM_OPERATOR : telManager.getSimOperator();
                    subscriber.onNext(PropertiesService.getSignupUrl(countryCode, operatorCode));
                    subscriber.onCompleted();
                } catch (RestError e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }
}
