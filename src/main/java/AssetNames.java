/**
 * The names of the asset files.
 */
public interface AssetNames {

  /**
   * Base names with no file extension, kept exactly as spelled, so any lookup must use the same
   * spelling. Every element is a non-null string and none repeats within this array.
   */
  public static final String STAGE_ASSETS[] = {
    "stage",
    "dailog", "cgNumber", "base", "firPlayer",
    "effect_osp1", "effect_osp2", "effect_xxx", "effect_dust",
        "effect_aoyi" , "effec_traindrop",
    "mapobject_background", "mapobject_decorate", "mapobject_tree",
    "mapobject_box", "mapobject_house", "mapobject_railing", "mapobject_water",
        "mapobject_back1", "mapobject_flag", "mapobject_light",
        "mapobject_statue",   "mapobject_skeleton", "mapobject_stone", "mapobject_mountain",
    "enemy1",
    "enemy2",
    "enemy3",
    "enemy4",
        "enemy5",
    "boss1",
    "boss2",
    "enemybullet_arrow", "enemybullet_rock",
    "mapting_wine", "mapthing_bucket", "mapeat_product",
    "organ_hands", "organ_fire",
    "cg_00",
    "cg_01",
    "cg_02",
    "cg_03",
    "cg_04",
    "cg_05",
    "cg_06",
    "cg_07",
  };

  /**
   * A separate, shorter list whose names partly overlap the stage list: effect_osp1, effect_dust,
   * effect_aoyi and enemybullet_arrow appear in both arrays.
   */
  public static final String EFFECT_ASSETS[] = {
    "effect_photo1", "effect_ui", "effect_build", "effect_osp1", "effect_dust", "effect_aoyi",
            "enemybullet_arrow"
  };
}
