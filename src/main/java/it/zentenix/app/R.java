package it.zentenix.app;

/** Application-specific resources. */
public final class R {
  private R() {}

  /** Launcher drawables. */
  public static final class drawable {
    public static int ic_launcher = 2130968582;
    private drawable() {}
  }

  /** Styles and themes. */
  public static final class style {
    /** App theme. */
    public static int Theme_ZenteNix = 2131361802;
    private style() {}
  }

  /** Font resources. */
  public static final class font {
    public static int manrope = 2131034112;
    public static int manrope_semibold = 2131034113;
    public static int rajdhani_semibold = 2131034114;
    private font() {}
  }

  /** Resource ids. */
  public static final class id {
    public static int markdown_rendered = 2131099706;
    private id() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131492864;
    public static int file_paths = 2131492865;
    private xml() {}
  }
}
