/*
 * Base class for the text comparators. It builds a RuleBasedCollator for the default locale and
 * stores the invert flag that subclasses apply to the collator's result. When the default country
 * is NO, it swaps in a collator for an available locale with that country. If no such locale
 * exists, it uses a hand-written rule set instead, and in both cases it sets tertiary strength.
 */
package com.sellenia.wamp.comparator;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public abstract class BaseStringComparator<T> implements Comparator<T> {

    protected Locale locale;
    /**
     * The cast assumes Collator returns a rule-based collator for the locale; any other kind would
     * throw ClassCastException here.
     */
    protected RuleBasedCollator collator;
    protected boolean invert;

    public BaseStringComparator(boolean invert) {
        locale = Locale.getDefault();
        collator = (RuleBasedCollator) Collator.getInstance(locale);

        if (locale.getCountry().equals("NO")) {
            Locale collatorLocale = getSupportedNorwegianLocale();

            // The fallback rules place digits before letters and each lowercase letter just before
            // its uppercase form. They put æ, ø and å after z, with ä and ö sorting the same as æ
            // and ø.
            if (collatorLocale == null) {
                String tertiaryOrderNumbers = "< 0< 1< 2< 3< 4< 5< 6< 7< 8< 9";
                String tertiaryOrderLetters = "< a,A< b,B< c,C< d,D< e,E< f,F< g,G< h,H< i,I< j,J " +
                        "< k,K< l,L< m,M< n,N< o,O< p,P< q,Q< r,R< s,S< t,T " +
                        "< u,U< v,V< w,W< x,X< y,Y< z,Z" +
                        "< æ=ä,Æ=Ä< ø=ö,Ø=Ö< å,Å";

                // If the rules fail to parse, the default-locale collator built above stays in
                // use.
                try {
                    collator = new RuleBasedCollator(tertiaryOrderNumbers + tertiaryOrderLetters);
                } catch (ParseException e) {
                }
            } else {
                collator = (RuleBasedCollator) Collator.getInstance(collatorLocale);
            }

            collator.setStrength(Collator.TERTIARY);
        }

        this.invert = invert;
    }

    /**
     * Returns the first locale with country NO that Collator supports, or null when there is none.
     */
    private Locale getSupportedNorwegianLocale() {
        Locale[] locales = Collator.getAvailableLocales();
        for (Locale locale : locales) {
            if (locale.getCountry().equals("NO")) {
                return locale;
            }
        }

        return null;
    }
}
