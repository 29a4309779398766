// Stand-in for Bukkit's Material: the blocks and items BasisERA, the stand-in server and the tests use.
package org.bukkit;

public enum Material {
    // Kinds: a = air, s = solid block, p = passable block, g = sign, i = item (64), q = item (16),
    // t = tool or armour (1, with durability).
    AIR('a'), CAVE_AIR('a'), VOID_AIR('a'),
    STONE('s'), COBBLESTONE('s'), DIRT('s'), GRASS_BLOCK('s'), BEDROCK('s'), SAND('s'), GRAVEL('s'),
    OAK_LOG('s'), OAK_PLANKS('s'), GLASS('s'), OBSIDIAN('s'), NETHERRACK('s'), GLOWSTONE('s'),
    CHEST('s'), CRAFTING_TABLE('s'), FURNACE('s'), IRON_BLOCK('s'), GOLD_BLOCK('s'), DIAMOND_BLOCK('s'),
    WATER('p'), LAVA('p'), TORCH('p'), SHORT_GRASS('p'), DANDELION('p'), POPPY('p'), SNOW('p'),
    OAK_SIGN('g'), OAK_WALL_SIGN('g'), OAK_HANGING_SIGN('g'), OAK_WALL_HANGING_SIGN('g'),
    SPRUCE_SIGN('g'), SPRUCE_WALL_SIGN('g'), BIRCH_SIGN('g'), BIRCH_WALL_SIGN('g'),
    DIAMOND('i'), EMERALD('i'), IRON_INGOT('i'), GOLD_INGOT('i'), COAL('i'), STICK('i'), ARROW('i'),
    APPLE('i'), BREAD('i'), COOKED_BEEF('i'), GOLDEN_APPLE('i'), ENDER_PEARL('q'), SNOWBALL('q'), EGG('q'),
    WOODEN_SWORD('t', 59), STONE_SWORD('t', 131), IRON_SWORD('t', 250), GOLDEN_SWORD('t', 32),
    DIAMOND_SWORD('t', 1561), NETHERITE_SWORD('t', 2031),
    WOODEN_PICKAXE('t', 59), STONE_PICKAXE('t', 131), IRON_PICKAXE('t', 250), DIAMOND_PICKAXE('t', 1561),
    NETHERITE_PICKAXE('t', 2031), IRON_AXE('t', 250), DIAMOND_AXE('t', 1561), IRON_SHOVEL('t', 250),
    DIAMOND_SHOVEL('t', 1561), BOW('t', 384), CROSSBOW('t', 465), TRIDENT('t', 250), FISHING_ROD('t', 64),
    SHEARS('t', 238), FLINT_AND_STEEL('t', 64), SHIELD('t', 336), ELYTRA('t', 432),
    LEATHER_HELMET('t', 55), LEATHER_CHESTPLATE('t', 80), LEATHER_LEGGINGS('t', 75), LEATHER_BOOTS('t', 65),
    IRON_HELMET('t', 165), IRON_CHESTPLATE('t', 240), IRON_LEGGINGS('t', 225), IRON_BOOTS('t', 195),
    DIAMOND_HELMET('t', 363), DIAMOND_CHESTPLATE('t', 528), DIAMOND_LEGGINGS('t', 495), DIAMOND_BOOTS('t', 429),
    NETHERITE_HELMET('t', 407), NETHERITE_CHESTPLATE('t', 592), NETHERITE_LEGGINGS('t', 555),
    NETHERITE_BOOTS('t', 481), TURTLE_HELMET('t', 275), CARVED_PUMPKIN('s');

    private final char kind;
    private final short durability;

    Material(char kind) {
        this(kind, 0);
    }

    Material(char kind, int durability) {
        this.kind = kind;
        this.durability = (short) durability;
    }

    public boolean isAir() { return kind == 'a'; }

    public boolean isSolid() { return kind == 's'; }

    public boolean isBlock() { return kind == 'a' || kind == 's' || kind == 'p' || kind == 'g'; }

    /**
     * Air gives 64 here; Bukkit's air materials have a max stack size of 0.
     */
    public int getMaxStackSize() { return kind == 't' ? 1 : kind == 'q' || kind == 'g' ? 16 : 64; }

    public short getMaxDurability() { return durability; }

    /** "stone", "STONE" or "minecraft:stone"; null when unknown. */
    public static Material matchMaterial(String name) {
        try {
            // Bukkit first turns runs of spaces into underscores and drops other non-word
            // characters, so "diamond sword" matches there but gives null here.
            return valueOf(name.replaceFirst("^minecraft:", "").toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
