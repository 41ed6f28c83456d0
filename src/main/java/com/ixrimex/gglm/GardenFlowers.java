/*
 * A fixed catalogue of 30 garden flowers, each with a numeric id, a display name and a drawable
 * resource. resolve turns a stored id string into its entry. When no id is stored, it falls back
 * to a flower chosen by a legacy type code.
 */
package com.ixrimex.gglm;

final class GardenFlowers {
    /**
     * Ids run from 1 to 30 in order, so index equals id minus 1, and the legacy fallbacks in
     * resolve depend on these positions.
     */
    static final GardenFlowers[] ALL = {
            new GardenFlowers(1, "向日葵", R.drawable.garden_flower_01),
            new GardenFlowers(2, "月季", R.drawable.garden_rose),
            new GardenFlowers(3, "百合", R.drawable.garden_flower_03),
            new GardenFlowers(4, "紫罗兰", R.drawable.garden_flower_04),
            new GardenFlowers(5, "牡丹", R.drawable.garden_flower_05),
            new GardenFlowers(6, "玫瑰", R.drawable.garden_flower_06),
            new GardenFlowers(7, "山茶花", R.drawable.garden_flower_07),
            new GardenFlowers(8, "玉兰", R.drawable.garden_flower_08),
            new GardenFlowers(9, "樱花", R.drawable.garden_flower_09),
            new GardenFlowers(10, "木槿", R.drawable.garden_flower_10),
            new GardenFlowers(11, "杜鹃", R.drawable.garden_flower_11),
            new GardenFlowers(12, "薰衣草", R.drawable.garden_flower_12),
            new GardenFlowers(13, "水仙", R.drawable.garden_flower_13),
            new GardenFlowers(14, "三色堇", R.drawable.garden_flower_14),
            new GardenFlowers(15, "大丽花", R.drawable.garden_flower_15),
            new GardenFlowers(16, "茉莉", R.drawable.garden_flower_16),
            new GardenFlowers(17, "栀子花", R.drawable.garden_flower_17),
            new GardenFlowers(18, "金盏菊", R.drawable.garden_flower_18),
            new GardenFlowers(19, "仙人掌", R.drawable.garden_flower_19),
            new GardenFlowers(20, "龙舌兰", R.drawable.garden_flower_20),
            new GardenFlowers(21, "长春花", R.drawable.garden_flower_21),
            new GardenFlowers(22, "含羞草", R.drawable.garden_flower_22),
            new GardenFlowers(23, "太阳花", R.drawable.garden_flower_23),
            new GardenFlowers(24, "沙漠玫瑰", R.drawable.garden_flower_24),
            new GardenFlowers(25, "曼陀罗", R.drawable.garden_flower_25),
            new GardenFlowers(26, "紫荆", R.drawable.garden_flower_26),
            new GardenFlowers(27, "鸢尾", R.drawable.garden_iris),
            new GardenFlowers(28, "海棠", R.drawable.garden_flower_28),
            new GardenFlowers(29, "郁金香", R.drawable.garden_tulip),
            new GardenFlowers(30, "蔷薇", R.drawable.garden_flower_30)
    };

    final int id; final String name; final int art;
    private GardenFlowers(int id, String name, int art) { this.id = id; this.name = name; this.art = art; }

    static GardenFlowers resolve(String raw, String legacyType) {
        if (raw == null) {
            // ALL[26] is id 27 (鸢尾) and ALL[28] is id 29 (郁金香). Any other legacy value, null
            // included, gets ALL[1], id 2 (月季).
            if ("1".equals(legacyType)) return ALL[26];
            if ("2".equals(legacyType)) return ALL[28];
            return ALL[1];
        }
        // Matching uses the plain decimal form of the id, so "07" or " 7" finds nothing. An
        // unknown id returns null, while a null raw always yields a flower.
        for (GardenFlowers flower : ALL) if (String.valueOf(flower.id).equals(raw)) return flower;
        return null;
    }
}
