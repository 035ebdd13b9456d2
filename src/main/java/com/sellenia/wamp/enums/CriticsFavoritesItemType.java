/*
 * Identifies review sources and time-range categories, each source carrying an icon drawable id
 * and the host string it is looked up by. A static map built when the class loads maps host to
 * constant, and get uses it to resolve a source from its host. getSources builds the list of
 * CriticsFavoritesItem entries for a country code: a country-specific group first, then four
 * shared sources that are appended for every country, matched or not.
 */
package com.sellenia.wamp.enums;

import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum CriticsFavoritesItemType {

    /**
     * The three time-range constants use the no-argument constructor, so their iconId is 0 and
     * their uri is null.
     */
    LAST_WEEKS,
    LAST_MONTHS,
    LAST_YEARS,
    DAGBLADET(R.drawable.dagbladet, "dagbladet.no"),
    VG(R.drawable.vg, "vg.no"),
    AFTENPOSTEN(R.drawable.aftenposten, "oslopuls.aftenposten.no"),
    DAGSAVISEN(R.drawable.dagsavisen, "www.dagsavisen.no"),
    ADRESSA(R.drawable.adressa, "www.adressa.no"),
    LYDVERKET(R.drawable.lydverket, "lydverket-nrk.no"),
    GROOVE_NO(R.drawable.groove_no, "groove.no"),
    GAFFA_COM(R.drawable.gaffa, "gaffa.com"),
    GUARDIAN(R.drawable.theguardian, "guardian.co.uk"),
    DROWNED_IN_SOUND(R.drawable.drownedinsound, "drownedinsound.com"),
    SPIN_COM(R.drawable.spin, "spin.com"),
    ROLLING_STONE(R.drawable.rollingstone, "rollingstone.com"),
    ROLLING_STONE_DE(R.drawable.rollingstone, "rollingstone.de"),
    MUSIK_EXPRESS(R.drawable.musikexpress, "musikexpress.de"),
    METAL_HAMMER(R.drawable.metalhammer, "metalhammer.de"),
    LAUT(R.drawable.laut, "laut.de"),
    RAP_DE(R.drawable.rap_de, "rap.de"),
    FOCUS_ONLINE(R.drawable.focus_online, "focus.de"),
    GAFFA_SE(R.drawable.gaffa, "gaffa.se"),
    GAFFA_DK(R.drawable.gaffa, "gaffa.dk"),
    SOUNDVENUE(R.drawable.soundvenue, "soundvenue.com"),
    POLITIKEN(R.drawable.politiken, "ibyen.dk"),
    BERLINGSKE(R.drawable.berlingske, "berlingske.dk"),
    UNDERTONER(R.drawable.undertoner, "undertoner.dk"),
    HEAVYMETAL(R.drawable.heavymetal, "heavymetal.dk"),
    EKSTRA_BLADET(R.drawable.ekstra_bladet, "ekstrabladet.dk"),
    SVENSKA_DAGBLADET(R.drawable.svenska_dagbladet, "svd.se"),
    DAGENS_NYHETER(R.drawable.dagensnyheter, "dn.se"),
    NOJESGUIDEN(R.drawable.nojesguiden, "nojesguiden.se"),
    SYDSVENSKAN(R.drawable.sydsvenskan, "sydsvenskan.se"),
    JUICE(R.drawable.juice, "juice.de"),
    NME(R.drawable.nme, "nme.com"),
    PITCHFORK(R.drawable.pitchfork, "pitchfork.com"),
    SPIEGEL(R.drawable.spiegel, "spiegel.de"),
    UNCUT(R.drawable.uncut, "uncut.co.uk"),
    NATT_OG_DAG(R.drawable.nattogdag, "nattogdag.no"),
    SIDE2(R.drawable.side2, "side2.no"),
    DAGENSSKIVA(R.drawable.dagensskiva, "dagensskiva.com"),
    GROOVE(R.drawable.groove, "groove.se"),
    HD(R.drawable.hd, "hd.se"),
    UNT(R.drawable.unt, "untfredag.se");

    /**
     * Drawable resource id; several constants share one drawable, and it is 0 for the time-range
     * constants.
     */
    private int iconId;
    /**
     * Host string used as the lookup key; each source constant has a distinct host, and the
     * time-range constants have none.
     */
    private String uri;

    /**
     * Keys are host strings taken from getUri, so each source constant can be found from its host.
     */
    private static final Map<String, CriticsFavoritesItemType> lookup = new HashMap<>();

    static {
        for (CriticsFavoritesItemType cfiType : EnumSet.allOf(CriticsFavoritesItemType.class)) {
            lookup.put(cfiType.getUri(), cfiType);
        }
    }

    /**
     * Used by the three time-range constants; leaves iconId at 0 and uri null.
     */
    CriticsFavoritesItemType() {
    }

    CriticsFavoritesItemType(int iconId) {
        this.iconId = iconId;
    }

    CriticsFavoritesItemType(int iconId, String uri) {
        this.iconId = iconId;
        this.uri = uri;
    }

    /**
     * Exact, case-sensitive match on the stored host, so a host written with or without a www
     * prefix other than as stored returns null, as does any unknown host.
     */
    public static CriticsFavoritesItemType get(String uri) {
        return lookup.get(uri);
    }

    public int getIconId() {
        return iconId;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Builds a new list on each call. countryCode is compared to Country names exactly, so null
     * throws NullPointerException at the first equals and lowercase "de" gets only the four shared
     * sources. Example: DE yields six local items then the four shared ones, ten in all; DK gives
     * 11, NO 12, SE 9, PL 6, and PK, which is a Country with no branch here, gives 4.
     */
    public static List<CriticsFavoritesItem> getSources(Context ctx, String countryCode) {
        List<CriticsFavoritesItem> sources = new ArrayList<>();

        // The branches are exclusive, and the order of adds within a branch is the order of the
        // items in the returned list.
        if (countryCode.equals(Country.DE.name())) {
            sources.add(new CriticsFavoritesItem(ROLLING_STONE_DE, ctx.getString(R.string.popyoular_rolling_stone_de)));
            sources.add(new CriticsFavoritesItem(MUSIK_EXPRESS, ctx.getString(R.string.popyoular_musik_express)));
            sources.add(new CriticsFavoritesItem(METAL_HAMMER, ctx.getString(R.string.popyoular_metal_hammer)));
            sources.add(new CriticsFavoritesItem(LAUT, ctx.getString(R.string.popyoular_laut)));
            sources.add(new CriticsFavoritesItem(RAP_DE, ctx.getString(R.string.popyoular_rap_de)));
            sources.add(new CriticsFavoritesItem(FOCUS_ONLINE, ctx.getString(R.string.popyoular_focus_online)));
        } else if (countryCode.equals(Country.DK.name())) {
            sources.add(new CriticsFavoritesItem(GAFFA_DK, ctx.getString(R.string.popyoular_gaffa)));
            sources.add(new CriticsFavoritesItem(SOUNDVENUE, ctx.getString(R.string.popyoular_soundvenue)));
            sources.add(new CriticsFavoritesItem(POLITIKEN, ctx.getString(R.string.popyoular_politiken)));
            sources.add(new CriticsFavoritesItem(BERLINGSKE, ctx.getString(R.string.popyoular_berlingske)));
            sources.add(new CriticsFavoritesItem(UNDERTONER, ctx.getString(R.string.popyoular_undertoner)));
            sources.add(new CriticsFavoritesItem(HEAVYMETAL, ctx.getString(R.string.popyoular_heavymetal)));
            sources.add(new CriticsFavoritesItem(EKSTRA_BLADET, ctx.getString(R.string.popyoular_ekstra_bladet)));
        } else if (countryCode.equals(Country.NO.name())) {
            sources.add(new CriticsFavoritesItem(DAGBLADET, ctx.getString(R.string.popyoular_dagbladet)));
            sources.add(new CriticsFavoritesItem(VG, ctx.getString(R.string.popyoular_vg)));
            sources.add(new CriticsFavoritesItem(AFTENPOSTEN, ctx.getString(R.string.popyoular_aftenposten)));
            sources.add(new CriticsFavoritesItem(DAGSAVISEN, ctx.getString(R.string.popyoular_dagsavisen)));
            sources.add(new CriticsFavoritesItem(ADRESSA, ctx.getString(R.string.popyoular_adressa)));
            sources.add(new CriticsFavoritesItem(LYDVERKET, ctx.getString(R.string.popyoular_lydverket)));
            sources.add(new CriticsFavoritesItem(GROOVE_NO, ctx.getString(R.string.popyoular_groove_no)));
            // Uses the same label resource as GAFFA_DK and GAFFA_SE but a different constant, so
            // it carries a different host.
            sources.add(new CriticsFavoritesItem(GAFFA_COM, ctx.getString(R.string.popyoular_gaffa)));
        } else if (countryCode.equals(Country.SE.name())) {
            sources.add(new CriticsFavoritesItem(SVENSKA_DAGBLADET, ctx.getString(R.string.popyoular_svenska_dagbladet)));
            sources.add(new CriticsFavoritesItem(DAGENS_NYHETER, ctx.getString(R.string.popyoular_dagens_nyheter)));
            sources.add(new CriticsFavoritesItem(NOJESGUIDEN, ctx.getString(R.string.popyoular_nojesguiden)));
            sources.add(new CriticsFavoritesItem(GAFFA_SE, ctx.getString(R.string.popyoular_gaffa)));
            sources.add(new CriticsFavoritesItem(SYDSVENSKAN, ctx.getString(R.string.popyoular_sydsvenskan)));
        } else if (countryCode.equals(Country.PL.name())) {
            // This branch adds only two local sources before the shared four.
            sources.add(new CriticsFavoritesItem(PITCHFORK, ctx.getString(R.string.popyoular_pitchfork)));
            sources.add(new CriticsFavoritesItem(NME, ctx.getString(R.string.popyoular_nme)));
        }
        // Runs after every branch, including when no country matched, so every list ends with
        // these four in this order.
        sources.add(new CriticsFavoritesItem(GUARDIAN, ctx.getString(R.string.popyoular_guardian)));
        sources.add(new CriticsFavoritesItem(DROWNED_IN_SOUND, ctx.getString(R.string.popyoular_drowned_in_sound)));
        sources.add(new CriticsFavoritesItem(SPIN_COM, ctx.getString(R.string.popyoular_spin_com)));
        sources.add(new CriticsFavoritesItem(ROLLING_STONE, ctx.getString(R.string.popyoular_rolling_stone)));

        return sources;
    }
}
