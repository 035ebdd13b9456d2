/*
 * Resolves a country code as an Observable by asking CountryService first. If that call fails, or
 * gives a value that Country.isValid rejects, the default locale's country is used instead.
 */
package com.sellenia.wamp.module;

import com.sellenia.wamp.enums.Country;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.CountryService;

import java.util.Locale;

import rx.Observable;
import rx.Subscriber;

public class CountryModule {

    private static CountryModule instance;

    private CountryModule() {
    }

    public static CountryModule getInstance() {
        if (instance == null) {
            instance = new CountryModule();
        }
        return instance;
    }

    public Observable<String> getCountry() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String country = null;

                try {
                    // A RestError is printed and swallowed, so this Observable never calls
                    // onError.
                    country = CountryService.getCountry();
                } catch (RestError restError) {
                    restError.printStackTrace();
                }

                // Null, failed and invalid results all take the locale fallback. The locale value
                // itself is not passed through Country.isValid before it is emitted.
                if (country == null || !Country.isValid(country)) {
                    country = Locale.getDefault().getCountry();
                }

                subscriber.onNext(country);
                subscriber.onCompleted();
            }
        });
    }
}
