package dk.garlarex.mobilbillet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.garlarex.mobilbillet";
  public static final String BUILD_TYPE = "noSeason";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 3672;
  public static final String VERSION_NAME = "1.7";
  public static final boolean TEST_MODE = false;
  public static final boolean DIBS_TEST = false;
  public static final String API_ENDPOINT = "https://tickets.example/api/";
  public static final boolean SEASON_CARD_ENABLED = Boolean.parseBoolean("false");
}
