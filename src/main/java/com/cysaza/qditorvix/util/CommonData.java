/*
 * Static tables of three colour rows as hex strings, drawable resource ids for several galleries,
 * and type strings. fx_types pairs by index with fxs, and lvjing_types with lvjings. Position 0 in
 * both pairs is the fx_yuantu drawable with a null type string. For example, index 12 is vintage
 * in both lvjings and lvjing_types. FXSL_ID maps some type strings to integer codes and stays
 * empty until buildFxSLID is called.
 */
package com.cysaza.qditorvix.util;

import com.cysaza.qditorvix.R;

import java.util.HashMap;
import java.util.Map;

public class CommonData {



    /**
     * Each entry is a six-digit #RRGGBB string.
     */
    public static String[] top_colors = {
            "#000000",
            "#FF001E",
            "#FF6C02",
            "#08A02B",
            "#0046d1",
            "#771FB9",
            "#402C11"
    };
    public static String[] middle_colors = {
            "#7C7C7C",
            "#FB6493",
            "#FFEF03",
            "#52DA3E",
            "#00AED9",
            "#BC33BA",
            "#9A816A"
    };
    /**
     * This row has six entries, against seven in the other two rows. Code that indexes the three
     * rows together has to bound each one by its own length.
     */
    public static String[] bottom_colors = {
            "#FFFFFF",
            "#F9C5C7",
            "#FFFF94",
            "#C1FF43",
            "#3DE5C1",
            "#E5CEFF"
    };

    /**
     * Index 0 is fx_yuantu, the same first drawable as in animes, frames, fxs and lvjings.
     */
    public static int[] talks = {
        R.drawable.fx_yuantu,
        R.drawable.talk_kaxx,
        R.drawable.talk_lsbd,
        R.drawable.talk_sjhk,
        R.drawable.talk_tyhk,
        R.drawable.talk_xiaoheiban
    };

    /**
     * Unlike the other drawable arrays, this one has no fx_yuantu entry at index 0, so its indexes
     * start at the first picture.
     */
    public static int[] pictures = {
            R.drawable.picture_ding,
            R.drawable.picture_taiyangjing,
            R.drawable.picture_xin,
            R.drawable.picture_ya,
            R.drawable.picture_jiantou,
            R.drawable.picture_lingluan,
            R.drawable.picture_shouhuixing,
            R.drawable.picture_wujiaoxing
    };

    public static int[] animes = {
        R.drawable.fx_yuantu,
        R.drawable.anim_huabanlingdong,
        R.drawable.anim_lvyesuifeng,
        R.drawable.anime_caidian,
        R.drawable.anime_mhwjx,
        R.drawable.anime_shanliang,
        R.drawable.anime_xindong,
        R.drawable.anime_xhff
    };

    /**
     * Holds 20 drawables. The comma after the last one is legal in a Java array initializer and
     * adds no element.
     */
    public static int[] frames = {
    		R.drawable.fx_yuantu,
    		R.drawable.frame_chahua,
    		R.drawable.frame_cuicanxingguang,
    		R.drawable.frame_fenseliunian,
    		R.drawable.frame_heihengtiao,
    		R.drawable.frame_jianjie,
    		R.drawable.frame_jiaojuan,
    		
    		R.drawable.frame_jingdianlomo,
    		R.drawable.frame_jiugong,
    		R.drawable.frame_lanjuanjiao,
    		R.drawable.frame_lvseqingxin,
    		R.drawable.frame_meigui,
    		R.drawable.frame_muheiban,
    		R.drawable.frame_shuizhu,
    		
    		R.drawable.frame_toumingxiangkuang,
    		R.drawable.frame_xiewenkuang,
    		R.drawable.frame_aixin,
    		R.drawable.frame_huaduo,
    		R.drawable.frame_yuandian,
    		R.drawable.frame_baise,
    };

    /** fxsl **/
    public static final int FXSL_DEFAULT = 0;
    /**
     * Codes 1 to 12 are the values buildFxSLID puts into FXSL_ID. FXSL_DEFAULT (0) has no key in
     * the map.
     */
    public static final int FXSL_charcoal = 1;
    public static final int FXSL_frei0r_sharpness = 2;
    public static final int FXSL_milkcandy = 3;
    public static final int FXSL_bluelake = 4;
    public static final int FXSL_funkypop = 5;
    public static final int FXSL_lemontea = 6;
    public static final int FXSL_hazeinut = 7;
    public static final int FXSL_latte = 8;
    public static final int FXSL_juice = 9;
    public static final int FXSL_afternoontea = 10;
    public static final int FXSL_cacao = 11;
    public static final int FXSL_vintage = 12;

    /**
     * The map is static and mutable, and only buildFxSLID fills it. For example,
     * FXSL_ID.get("latte") returns null before that call and 8 afterwards.
     */
    public static Map<String, Integer> FXSL_ID = new HashMap<String, Integer>();

    /**
     * A repeated call puts the same twelve keys with the same values again, so the map's contents
     * do not change.
     */
    public static void buildFxSLID(){
        FXSL_ID.put("charcoal", FXSL_charcoal);
        // This key keeps the dot, matching the "frei0r.sharpness" string in fx_types.
        FXSL_ID.put("frei0r.sharpness", FXSL_frei0r_sharpness);
        FXSL_ID.put("milkcandy", FXSL_milkcandy);
        FXSL_ID.put("bluelake", FXSL_bluelake);
        FXSL_ID.put("funkypop", FXSL_funkypop);
        FXSL_ID.put("lemontea", FXSL_lemontea);
        FXSL_ID.put("hazeinut", FXSL_hazeinut);
        FXSL_ID.put("latte", FXSL_latte);
        FXSL_ID.put("juice", FXSL_juice);
        FXSL_ID.put("afternoontea", FXSL_afternoontea);
        FXSL_ID.put("cacao", FXSL_cacao);
        FXSL_ID.put("vintage", FXSL_vintage);
    }

    /** fxs **/
    public static  int[] fxs = {
        R.drawable.fx_yuantu,
        R.drawable.fx_dise,
        R.drawable.fx_ruihua,
        R.drawable.fx_tanhuabi,
        R.drawable.fx_keli,
        R.drawable.fx_fangyingji,
        R.drawable.fx_lengsediao
    };

    /** fx_types **/
    public static String[] fx_types = {
        null,
        "frei0r.dither",
        "frei0r.sharpness",
        "charcoal",
        "grain",
        "oldfilm",
        "frei0r.hueshift0r"
    };

    /** lvjings **/
    public static int[] lvjings = {
        R.drawable.fx_yuantu,

        R.drawable.fx_milkcandy,
        R.drawable.fx_bluelake,
        R.drawable.fx_funkypop,
        R.drawable.fx_lemontea,
        R.drawable.fx_hazeinut,
        R.drawable.fx_latte,
        R.drawable.fx_juice,
        R.drawable.fx_afternoontea,
        R.drawable.fx_cacao,



        R.drawable.fx_duibidu,
        R.drawable.fx_laosedianying,
            R.drawable.fx_vintage,
            R.drawable.fx_jiuzhaopian,
            R.drawable.fx_chouqugse,
            R.drawable.fx_laobaozhi,
            R.drawable.fx_lomo,
            R.drawable.fx_jialiang,
            R.drawable.fx_guangmang,
            R.drawable.fx_huanghun,
            R.drawable.fx_xiaowenyi,
            R.drawable.fx_nuandong,
            R.drawable.fx_huayangnianhua
    };

    /** lvjing_types **/
    public static String[] lvjing_types = {
        null,
        "milkcandy",
        "bluelake",
        "funkypop",
        "lemontea",
        "hazeinut",
        "latte",
        "juice",
        "afternoontea",
        "cacao",
        "frei0r.contrast0r",
        "tcolor",
        "vintage",
        "sepia",
        "frei0r.g",
        "frei0r.sigmoidaltransfer",
        "frei0r.vignette",
        "frei0r.gamma",
        "guangmang",
        "huanghun",
        "xiaowenyi",
        "nuandong",
        "huayangnianhua"
    };


}
