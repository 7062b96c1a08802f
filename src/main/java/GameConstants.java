/**
 * 游戏常量定义
 * 包含所有游戏中的常量定义，如动画状态、索引值、偏移量等
 */
public final class GameConstants {
    
    // ========== 动画状态常量 ==========
    public static final byte ANIM_REVERSE_A = -2;
    /**
     * Each reverse animation state is one below the previous, running from -2 for ANIM_REVERSE_A
     * down to -10 for ANIM_REVERSE_I. Because these are byte compile-time constants, Java copies
     * their values into every class that reads them, so changing one means recompiling those
     * classes too.
     */
    public static final byte ANIM_REVERSE_B = -3;
    public static final byte ANIM_REVERSE_C = -4;
    public static final byte ANIM_REVERSE_D = -5;
    public static final byte ANIM_REVERSE_E = -6;
    public static final byte ANIM_REVERSE_F = -7;
    public static final byte ANIM_REVERSE_G = -8;
    public static final byte ANIM_REVERSE_H = -9;
    public static final byte ANIM_REVERSE_I = -10;
    /**
     * ANIM_NONE is -1, directly above ANIM_REVERSE_A at -2, so -1 through -10 form one unbroken
     * negative run. The same values also appear as NEG_1 through NEG_10, so a comparison against
     * either name gives the same result.
     */
    public static final byte ANIM_NONE = -1;
    
    // 有序动画状态
    public static final byte ANIM_STEP_1 = 1;
    /**
     * The step states run from 1 to 6 with no gaps, and none of them overlaps the negative
     * animation values above.
     */
    public static final byte ANIM_STEP_2 = 2;
    public static final byte ANIM_STEP_3 = 3;
    public static final byte ANIM_STEP_4 = 4;
    public static final byte ANIM_STEP_5 = 5;
    public static final byte ANIM_STEP_6 = 6;
    
    // ========== 代码值常量 ==========
    public static final byte CODE_40 = 40;
    /**
     * The CODE_ values run from 40 to 48 without gaps and all fit in a byte; CODE_40 has the same
     * value as BYTE_40 and ID_40.
     */
    public static final byte CODE_41 = 41;
    public static final byte CODE_42 = 42;
    public static final byte CODE_43 = 43;
    public static final byte CODE_44 = 44;
    public static final byte CODE_45 = 45;
    public static final byte CODE_46 = 46;
    public static final byte CODE_47 = 47;
    public static final byte CODE_48 = 48;
    
    // ========== 索引常量 ==========
    public static final byte INDEX_0 = 0;
    /**
     * Each INDEX_ constant equals its suffix, running from 0 to 8, so INDEX_8 is the ninth slot of
     * any array it indexes.
     */
    public static final byte INDEX_1 = 1;
    public static final byte INDEX_2 = 2;
    public static final byte INDEX_3 = 3;
    public static final byte INDEX_4 = 4;
    public static final byte INDEX_5 = 5;
    public static final byte INDEX_6 = 6;
    public static final byte INDEX_7 = 7;
    public static final byte INDEX_8 = 8;
    
    // ========== 偏移量常量 ==========
    public static final byte OFFSET_2 = 2;
    /**
     * Each offset equals its suffix. Declaration order does not follow value: the even values 2 to
     * 10 and 11 come first, then 5, 1, 3, 7 and 9.
     */
    public static final byte OFFSET_4 = 4;
    public static final byte OFFSET_6 = 6;
    public static final byte OFFSET_8 = 8;
    public static final byte OFFSET_10 = 10;
    public static final byte OFFSET_11 = 11;
    /**
     * The odd offsets are declared here, after OFFSET_11, so searching by declaration order will
     * not find them next to their neighbours in value.
     */
    public static final byte OFFSET_5 = 5;
    public static final byte OFFSET_1 = 1;
    public static final byte OFFSET_3 = 3;
    public static final byte OFFSET_7 = 7;
    public static final byte OFFSET_9 = 9;
    
    // ========== 等级常量 ==========
    public static final byte LEVEL_5 = 5;
    /**
     * LEVEL_5 is declared before LEVEL_1 and LEVEL_2; each value still equals its suffix.
     */
    public static final byte LEVEL_1 = 1;
    public static final byte LEVEL_2 = 2;
    
    // ========== 计数常量 ==========
    public static final int COUNT_1 = 1;
    public static final int COUNT_2 = 2;
    /**
     * DIM_5 sits among the int counts but holds 5, the same value as DIM_5B below.
     */
    public static final int DIM_5 = 5;
    public static final int COUNT_0 = 0;
    
    // ========== 数值常量 ==========
    public static final byte BYTE_62 = 62;
    /**
     * BYTE_15 equals 15, which is also the value of INT_15 and of the four BIT_ flags combined.
     */
    public static final byte BYTE_15 = 15;
    public static final byte BYTE_50 = 50;
    /**
     * LIMIT_100 and LIMIT_7 are ints, while the BYTE_ neighbours are bytes; byte arithmetic in
     * Java widens to int, so a byte result compared with these limits needs no cast.
     */
    public static final int LIMIT_100 = 100;
    public static final int LIMIT_7 = 7;
    public static final byte BYTE_40 = 40;
    public static final byte BYTE_99 = 99;
    
    // ========== 等级常量 ==========
    public static final byte RANK_0 = 0;
    /**
     * The ranks run from 0 to 6 without gaps; BYTE_SEQUENCE_7 is built from them in order, so in
     * that array each position holds its own index, for example position 4 holds RANK_4.
     */
    public static final byte RANK_1 = 1;
    public static final byte RANK_2 = 2;
    public static final byte RANK_3 = 3;
    public static final byte RANK_4 = 4;
    public static final byte RANK_5 = 5;
    /**
     * final fixes only the reference of BYTE_SEQUENCE_7 and BYTE_SEQUENCE_2. Their elements can
     * still be written through the field, and any such write is seen by every reader.
     */
    public static final byte RANK_6 = 6;
    
    // ========== 字节序列常量 ==========
    public static final byte[] BYTE_SEQUENCE_7 = {RANK_0, RANK_1, RANK_2, RANK_3, RANK_4, RANK_5, RANK_6};
    
    // ========== 标志位常量 ==========
    public static final byte FLAG_0 = 0;
    /**
     * BYTE_SEQUENCE_2 is built from FLAG_0 and FLAG_1, giving the two-element array {0, 1}.
     */
    public static final byte FLAG_1 = 1;
    
    // ========== 字节序列常量2 ==========
    public static final byte[] BYTE_SEQUENCE_2 = {FLAG_0, FLAG_1};
    
    // ========== 选项常量 ==========
    public static final byte CHOICE_0 = 0;
    /**
     * The choice values run from 0 to 2.
     */
    public static final byte CHOICE_1 = 1;
    public static final byte CHOICE_2 = 2;
    /**
     * CHOICE_2B has the same value as CHOICE_2, so a switch over choices cannot list both as
     * separate case labels.
     */
    public static final byte CHOICE_2B = 2;
    
    // ========== 模式常量 ==========
    public static final byte MODE_0 = 0;
    /**
     * The mode values run from 0 to 2, the same range as the choice values.
     */
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    
    // ========== 维度常量 ==========
    public static final int DIM_1 = 1;
    /**
     * DIM_5B repeats the value of DIM_5; changing one does not change the other.
     */
    public static final int DIM_5B = 5;
    
    // ========== 资源大小常量 ==========
    public static final int SIZE_104A = 104;
    /**
     * The SIZE_ values are ints, since 156 and 138 do not fit in a signed byte, whose maximum is
     * 127.
     */
    public static final int SIZE_156 = 156;
    public static final int SIZE_69 = 69;
    public static final int SIZE_138 = 138;
    /**
     * SIZE_104B through SIZE_104E all equal SIZE_104A. Each is a separate constant, so changing
     * one size leaves the others at 104.
     */
    public static final int SIZE_104B = 104;
    public static final int SIZE_104C = 104;
    public static final int SIZE_104D = 104;
    public static final int SIZE_104E = 104;
    
    // ========== 字符串常量 ==========
    public static final String TITLE_KEY = "title";
    /**
     * The string keys are compile-time constants. Equal literals are interned by Java, but
     * comparing keys with equals does not depend on that.
     */
    public static final String TITLE_BG_KEY = "title_bg";
    public static final String P1_KEY = "p1";
    public static final String OK_KEY = "ok";
    public static final String BACK_KEY = "back";
    public static final String P2_KEY = "p2";
    public static final String NUMBER_SMALL_KEY = "number_small";
    public static final String ITEM_BACK_KEY = "item_back";
    public static final String ITEM_SELECT_KEY = "item_select";
    public static final String HPMP_KEY = "hpmp";
    public static final String TASKLABEL_KEY = "tasklabel";
    public static final String STORY1_KEY = "story1";
    
    // ========== 图层常量 ==========
    public static final int LAYER_0 = 0;
    /**
     * The layers run from 0 to 3.
     */
    public static final int LAYER_1 = 1;
    public static final int LAYER_2 = 2;
    public static final int LAYER_3 = 3;
    
    // ========== 位掩码常量 ==========
    public static final byte BIT_1 = 1;
    /**
     * The BIT_ values are distinct powers of two, so they can be combined with OR without
     * overlapping. For example, BIT_1 | BIT_4 gives 5, and all four together give 15. In Java, OR
     * on bytes yields an int, so storing the result in a byte needs a cast.
     */
    public static final byte BIT_2 = 2;
    public static final byte BIT_4 = 4;
    public static final byte BIT_8 = 8;
    
    // ========== 命令常量 ==========
    public static final short CMD_0 = 0;
    /**
     * The commands run from 0 to 5 and the selections from 0 to 2, all as shorts. SEL_ values
     * coincide with CMD_0 through CMD_2.
     */
    public static final short CMD_1 = 1;
    public static final short CMD_2 = 2;
    public static final short CMD_3 = 3;
    public static final short CMD_4 = 4;
    public static final short CMD_5 = 5;
    /**
     * SEL_0 through SEL_2 share their values with CMD_0 through CMD_2, so code that receives only
     * the number cannot tell which group it came from.
     */
    public static final short SEL_0 = 0;
    public static final short SEL_1 = 1;
    public static final short SEL_2 = 2;
    
    // ========== ID常量 ==========
    public static final short ID_11 = 11;
    /**
     * The ID_ constants are shorts because several exceed the byte maximum of 127, such as ID_133.
     * Up to ID_126 they follow the order of SPRITE_IDS from its fourth entry on, except for ID_100
     * through ID_103.
     */
    public static final short ID_12 = 12;
    public static final short ID_24 = 24;
    public static final short ID_25 = 25;
    public static final short ID_26 = 26;
    public static final short ID_13 = 13;
    public static final short ID_14 = 14;
    public static final short ID_27 = 27;
    public static final short ID_28 = 28;
    public static final short ID_29 = 29;
    public static final short ID_15 = 15;
    public static final short ID_133 = 133;
    public static final short ID_134 = 134;
    public static final short ID_135 = 135;
    public static final short ID_136 = 136;
    public static final short ID_16 = 16;
    public static final short ID_17 = 17;
    public static final short ID_130 = 130;
    public static final short ID_131 = 131;
    public static final short ID_132 = 132;
    public static final short ID_18 = 18;
    public static final short ID_137 = 137;
    public static final short ID_138 = 138;
    public static final short ID_139 = 139;
    public static final short ID_140 = 140;
    public static final short ID_20 = 20;
    public static final short ID_21 = 21;
    public static final short ID_23 = 23;
    public static final short ID_30 = 30;
    public static final short ID_31 = 31;
    public static final short ID_32 = 32;
    public static final short ID_33 = 33;
    public static final short ID_34 = 34;
    public static final short ID_35 = 35;
    public static final short ID_36 = 36;
    public static final short ID_37 = 37;
    public static final short ID_40 = 40;
    public static final short ID_41 = 41;
    public static final short ID_42 = 42;
    public static final short ID_43 = 43;
    public static final short ID_50 = 50;
    public static final short ID_52 = 52;
    public static final short ID_60 = 60;
    public static final short ID_81 = 81;
    public static final short ID_82 = 82;
    public static final short ID_84 = 84;
    public static final short ID_91 = 91;
    public static final short ID_93 = 93;
    public static final short ID_94 = 94;
    /**
     * ID_100, ID_102, ID_101 and ID_103, like ID_127, have no entry in SPRITE_IDS, so a search of
     * that array for them finds nothing.
     */
    public static final short ID_100 = 100;
    public static final short ID_102 = 102;
    public static final short ID_101 = 101;
    public static final short ID_103 = 103;
    public static final short ID_110 = 110;
    public static final short ID_111 = 111;
    public static final short ID_113 = 113;
    public static final short ID_126 = 126;
    /**
     * ID_127 is still within byte range but is declared as a short, like the rest of this group.
     */
    public static final short ID_127 = 127;
    
    // ========== 类型ID常量 ==========
    public static final short TYPE_ID_0 = 0;
    /**
     * The type IDs from 0 to 57 are contiguous, and each value equals its suffix.
     */
    public static final short TYPE_ID_1 = 1;
    public static final short TYPE_ID_2 = 2;
    public static final short TYPE_ID_3 = 3;
    public static final short TYPE_ID_4 = 4;
    public static final short TYPE_ID_5 = 5;
    public static final short TYPE_ID_6 = 6;
    public static final short TYPE_ID_7 = 7;
    public static final short TYPE_ID_8 = 8;
    public static final short TYPE_ID_9 = 9;
    public static final short TYPE_ID_10 = 10;
    public static final short TYPE_ID_11 = 11;
    public static final short TYPE_ID_12 = 12;
    public static final short TYPE_ID_13 = 13;
    public static final short TYPE_ID_14 = 14;
    public static final short TYPE_ID_15 = 15;
    public static final short TYPE_ID_16 = 16;
    public static final short TYPE_ID_17 = 17;
    public static final short TYPE_ID_18 = 18;
    public static final short TYPE_ID_19 = 19;
    public static final short TYPE_ID_20 = 20;
    public static final short TYPE_ID_21 = 21;
    public static final short TYPE_ID_22 = 22;
    public static final short TYPE_ID_23 = 23;
    public static final short TYPE_ID_24 = 24;
    public static final short TYPE_ID_25 = 25;
    public static final short TYPE_ID_26 = 26;
    public static final short TYPE_ID_27 = 27;
    public static final short TYPE_ID_28 = 28;
    public static final short TYPE_ID_29 = 29;
    public static final short TYPE_ID_30 = 30;
    public static final short TYPE_ID_31 = 31;
    public static final short TYPE_ID_32 = 32;
    public static final short TYPE_ID_33 = 33;
    public static final short TYPE_ID_34 = 34;
    public static final short TYPE_ID_35 = 35;
    public static final short TYPE_ID_36 = 36;
    public static final short TYPE_ID_37 = 37;
    public static final short TYPE_ID_38 = 38;
    public static final short TYPE_ID_39 = 39;
    public static final short TYPE_ID_40 = 40;
    public static final short TYPE_ID_41 = 41;
    public static final short TYPE_ID_42 = 42;
    public static final short TYPE_ID_43 = 43;
    public static final short TYPE_ID_44 = 44;
    public static final short TYPE_ID_45 = 45;
    public static final short TYPE_ID_46 = 46;
    public static final short TYPE_ID_47 = 47;
    public static final short TYPE_ID_48 = 48;
    public static final short TYPE_ID_49 = 49;
    public static final short TYPE_ID_50 = 50;
    public static final short TYPE_ID_51 = 51;
    public static final short TYPE_ID_52 = 52;
    public static final short TYPE_ID_53 = 53;
    public static final short TYPE_ID_54 = 54;
    public static final short TYPE_ID_55 = 55;
    public static final short TYPE_ID_56 = 56;
    public static final short TYPE_ID_57 = 57;
    /**
     * No type ID of 58 or 62 is declared: after 57 come 59, 60, 61 and 63, so a loop over 0 to 63
     * meets two values with no constant.
     */
    public static final short TYPE_ID_59 = 59;
    public static final short TYPE_ID_60 = 60;
    public static final short TYPE_ID_61 = 61;
    /**
     * The three sprite tables that follow are matched by position. Index 5, for example, gives ID
     * 24, name enemy_4 and variant 1. Each enemy group has a base entry with variant -1, followed
     * by four entries numbered 0 to 3. SPRITE_IDS is not sorted and names repeat (rex appears at
     * indexes 0 and 30), so neither the name nor the array order can serve as a unique sorted key.
     */
    public static final short TYPE_ID_63 = 63;
    
    // ========== 对象表 ==========
    // 对象ID列表
    public static final short[] SPRITE_IDS = {0, 1, 2, 11, 12, 24, 25, 26, 13, 14, 27, 28, 29, 15, 133, 134, 135, 136, 16, 17,
            130, 131, 132, 18, 137, 138, 139, 140, 20, 21, 23, 30, 31, 32, 33, 34, 35, 36, 37, 40, 41, 42, 43, 50, 52,
            60, 81, 82, 84, 91, 93, 94, 110, 111, 113, 126};
    // 与 SPRITE_IDS 一一对应的资源名
    public static final String[] SPRITE_NAMES = {"rex", "player_long", "boat", "enemy_4", "enemy_4", "enemy_4", "enemy_4",
            "enemy_4", "enemy_5", "enemy_5", "enemy_5", "enemy_5", "enemy_5", "enemy_10", "enemy_10", "enemy_10",
            "enemy_10", "enemy_10", "enemy_15", "enemy_15", "enemy_15", "enemy_15", "enemy_15", "enemy_20", "enemy_20",
            "enemy_20", "enemy_20", "enemy_20", "boss0", "boss1", "rex", "npc2", "npc1", "npc3", "npc0", "npc5", "npc4",
            "npc6", "npc7", "map4_04", "map_xiangzi", "map_jiguan1", "map_jiguan3", "map_jiguan0", "map_jiguan5",
            "bullet1", "bg2", "bg3", "map2_01", "map0_00", "bg14", "bg15", "player_effect0", "player_effect1",
            "player_effect3", "gm"};
    // 与 SPRITE_IDS 一一对应的变体编号，-1 表示无变体
    public static final int[] SPRITE_FRAME_INDEX = {-1, -1, -1, -1, 0, 1, 2, 3, -1, 0, 1, 2, 3, -1, 0, 1, 2, 3, -1, 0, 1, 2, 3, -1, 0,
            1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1};
    
    // ========== 状态常量 ==========
    public static final byte STATUS_0 = 0;
    /**
     * The statuses run from 0 to 10 without gaps.
     */
    public static final byte STATUS_1 = 1;
    public static final byte STATUS_2 = 2;
    public static final byte STATUS_3 = 3;
    public static final byte STATUS_4 = 4;
    public static final byte STATUS_5 = 5;
    public static final byte STATUS_6 = 6;
    public static final byte STATUS_7 = 7;
    public static final byte STATUS_8 = 8;
    public static final byte STATUS_9 = 9;
    public static final byte STATUS_10 = 10;
    
    // ========== 动作常量 ==========
    public static final byte ACTION_0 = 0;
    /**
     * The actions run from 0 to 9 without gaps.
     */
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    
    // ========== 效果常量 ==========
    public static final short EFFECT_44 = 44;
    /**
     * The effect values are declared out of numeric order, and the groups 44 to 47, 90 to 91 and
     * 104 to 106 leave gaps between them.
     */
    public static final short EFFECT_46 = 46;
    public static final short EFFECT_104 = 104;
    public static final short EFFECT_45 = 45;
    public static final short EFFECT_47 = 47;
    public static final short EFFECT_90 = 90;
    public static final short EFFECT_91 = 91;
    public static final short EFFECT_105 = 105;
    public static final short EFFECT_106 = 106;
    
    /**
     * INT_128 is an int because 128 is one above the largest signed byte; cast to a byte, it would
     * become -128.
     */
    public static final int INT_128 = 128;
    /**
     * INT_15 equals BIT_1 | BIT_2 | BIT_4 | BIT_8 and BYTE_15.
     */
    public static final int INT_15 = 15;
    
    // ========== 阶段常量 ==========
    public static final byte STAGE_0 = 0;
    /**
     * The stages run from 0 to 3.
     */
    public static final byte STAGE_1 = 1;
    public static final byte STAGE_2 = 2;
    public static final byte STAGE_3 = 3;
    
    // ========== 阵营常量 ==========
    public static final byte SIDE_0 = 0;
    /**
     * The sides run from 0 to 2, the same values as KIND_0 through KIND_2.
     */
    public static final byte SIDE_1 = 1;
    public static final byte SIDE_2 = 2;
    
    // ========== 整数常量 ==========
    public static final int INT_52 = 52;
    /**
     * INT_43 stands apart, while 49 to 56, 58 and 59 are declared here without 57.
     */
    public static final int INT_51 = 51;
    public static final int INT_43 = 43;
    public static final int INT_49 = 49;
    public static final int INT_50 = 50;
    public static final int INT_53 = 53;
    public static final int INT_54 = 54;
    public static final int INT_55 = 55;
    public static final int INT_56 = 56;
    public static final int INT_58 = 58;
    public static final int INT_59 = 59;
    /**
     * LIST_ROWS holds 60 to 62, continuing from INT_58 and INT_59.
     */
    public static final int[] LIST_ROWS = {60, 61, 62}; 
    public static final int INT_76 = 76;
    public static final int INT_77 = 77;
    public static final int INT_78 = 78;
    public static final int INT_79 = 79;
    public static final int INT_80 = 80;
    public static final int INT_81 = 81;
    public static final int INT_82 = 82;
    public static final int INT_83 = 83;
    public static final int INT_84 = 84;
    /**
     * OPTION_ROWS holds 85 to 87, filling the gap between INT_84 and INT_88, so INT_76 through
     * INT_89 together cover every value from 76 to 89.
     */
    public static final int[] OPTION_ROWS = {85, 86, 87}; 
    public static final int INT_88 = 88;
    public static final int INT_89 = 89;
    /**
     * EQUIP_ROWS and TASK_ROWS hold the same values, 60 to 64, and both begin with the three
     * values of LIST_ROWS.
     */
    public static final int[] EQUIP_ROWS = {60, 61, 62, 63, 64}; 
    /**
     * TASK_ROWS is a separate array from EQUIP_ROWS. Comparing them with == gives false;
     * Arrays.equals compares their contents.
     */
    public static final int[] TASK_ROWS = {60, 61, 62, 63, 64};
    /**
     * BYTE_20, BYTE_5 and BYTE_10 equal their suffixes.
     */
    public static final byte BYTE_20 = 20;
    public static final byte BYTE_5 = 5;
    public static final byte BYTE_10 = 10;
    /**
     * The kinds run from 0 to 2.
     */
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    /**
     * The phases run from 0 to 8 without gaps.
     */
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte PHASE_3 = 3;
    public static final byte PHASE_4 = 4;
    public static final byte PHASE_5 = 5;
    public static final byte PHASE_6 = 6;
    public static final byte PHASE_7 = 7;
    public static final byte PHASE_8 = 8;
    
    // ========== 颜色常量 ==========
    public static final int COLOR_DEFAULT = 0x4020A0;
    /**
     * Each color is packed as 0xRRGGBB with the top byte zero. COLOR_ALT, for example, has a red
     * byte of 0x21, a green byte of 0x8F and a blue byte of 0xE3.
     */
    public static final int COLOR_ALT = 0x218FE3;
    public static final int COLOR_WHITE = 0xFFFFFF;
    public static final int COLOR_GOLD = 0xF8B850;
    /**
     * Channels are read from the hex value, not from the name: COLOR_RED holds red 0xB0, green
     * 0x70 and blue 0x40.
     */
    public static final int COLOR_RED = 0xB07040;
    public static final int COLOR_GRAY = 0x905028;
    public static final int COLOR_YELLOW = 0xF8F0A0;
    public static final int COLOR_BLUE = 0xC995FE;
    
    /**
     * LIMIT_185 is an int, since 185 is above the byte maximum of 127.
     */
    public static final int LIMIT_185 = 185;
    /**
     * TAG_2 is declared before TAG_1, and each equals its suffix.
     */
    public static final int TAG_2 = 2;
    public static final int TAG_1 = 1;
    
    /**
     * NEG_1 through NEG_10 repeat the values of ANIM_NONE and the ANIM_REVERSE_ states.
     */
    public static final byte NEG_1 = -1;
    public static final byte NEG_2 = -2;
    public static final byte NEG_3 = -3;
    public static final byte NEG_4 = -4;
    public static final byte NEG_5 = -5;
    public static final byte NEG_6 = -6;
    public static final byte NEG_7 = -7;
    /**
     * No NEG_8 is declared: the run goes from NEG_7 straight to NEG_9.
     */
    public static final byte NEG_9 = -9;
    public static final byte NEG_10 = -10;
    public static final byte NEG_11 = -11;
    public static final byte NEG_12 = -12;
    public static final byte NEG_13 = -13;
    public static final byte NEG_14 = -14;
    public static final byte NEG_15 = -15;
    public static final byte NEG_16 = -16;
    public static final byte NEG_17 = -17;
    public static final byte NEG_18 = -18;
    public static final byte NEG_19 = -19;
    public static final byte NEG_20 = -20;
    public static final byte NEG_21 = -21;
    public static final byte NEG_22 = -22;
    public static final byte NEG_23 = -23;
    /**
     * No NEG_24 is declared: NEG_23 is followed by NEG_25, and the run ends at NEG_31.
     */
    public static final byte NEG_25 = -25;
    public static final byte NEG_26 = -26;
    public static final byte NEG_27 = -27;
    public static final byte NEG_28 = -28;
    public static final byte NEG_29 = -29;
    public static final byte NEG_30 = -30;
    public static final byte NEG_31 = -31;
    
    /**
     * The WORD_ values are shorts, so each lies between -32768 and 32767; several of them are
     * negative.
     */
    public static final short WORD_1 = -2271;
    public static final short WORD_2 = -3641;
    public static final short WORD_3 = 17805;
    public static final short WORD_4 = 6315;
    public static final short WORD_5 = 8658;
    public static final short WORD_6 = -8251;
    public static final short WORD_7 = 15463;
    public static final short WORD_8 = -12178;
    public static final short WORD_9 = -10037;
    public static final short WORD_10 = -9785;
    public static final short WORD_11 = 3427;
    public static final short WORD_12 = 6438;
}
