package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    // aapt resource value: 0x7f0400c4
    public static  int fastScrollEnabled = 0x7f0400c4;

    // aapt resource value: 0x7f0400c5
    public static  int fastScrollHorizontalThumbDrawable = 0x7f0400c5;

    // aapt resource value: 0x7f0400c6
    public static  int fastScrollHorizontalTrackDrawable = 0x7f0400c6;

    // aapt resource value: 0x7f0400c7
    public static  int fastScrollVerticalThumbDrawable = 0x7f0400c7;

    // aapt resource value: 0x7f0400c8
    public static  int fastScrollVerticalTrackDrawable = 0x7f0400c8;

    // aapt resource value: 0x7f0400f0
    public static  int layoutManager = 0x7f0400f0;

    // aapt resource value: 0x7f040143
    public static  int recyclerViewStyle = 0x7f040143;

    // aapt resource value: 0x7f040147
    public static  int reverseLayout = 0x7f040147;

    // aapt resource value: 0x7f040165
    public static  int spanCount = 0x7f040165;

    // aapt resource value: 0x7f04016b
    public static  int stackFromEnd = 0x7f04016b;

    private attr() {}
  }
  public static final class dimen {
    // aapt resource value: 0x7f0700a1
    public static  int fastscroll_default_thickness = 0x7f0700a1;

    // aapt resource value: 0x7f0700a2
    public static  int fastscroll_margin = 0x7f0700a2;

    // aapt resource value: 0x7f0700a3
    public static  int fastscroll_minimum_range = 0x7f0700a3;

    // aapt resource value: 0x7f0700ab
    public static  int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700ab;

    // aapt resource value: 0x7f0700ac
    public static  int item_touch_helper_swipe_escape_max_velocity = 0x7f0700ac;

    // aapt resource value: 0x7f0700ad
    public static  int item_touch_helper_swipe_escape_velocity = 0x7f0700ad;

    private dimen() {}
  }
  public static final class id {
    // aapt resource value: 0x7f0a00d1
    public static  int item_touch_helper_previous_elevation = 0x7f0a00d1;

    private id() {}
  }
  public static final class styleable {
    // aapt resource value: 1
    public static  int RecyclerView_android_clipToPadding = 1;

    // aapt resource value: 2
    public static  int RecyclerView_android_descendantFocusability = 2;

    // aapt resource value: 0
    public static  int RecyclerView_android_orientation = 0;

    // aapt resource value: 3
    public static  int RecyclerView_fastScrollEnabled = 3;

    // aapt resource value: 4
    public static  int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    // aapt resource value: 5
    public static  int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    // aapt resource value: 6
    public static  int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    // aapt resource value: 7
    public static  int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    // aapt resource value: 8
    public static  int RecyclerView_layoutManager = 8;

    // aapt resource value: 9
    public static  int RecyclerView_reverseLayout = 9;

    // aapt resource value: 10
    public static  int RecyclerView_spanCount = 10;

    // aapt resource value: 11
    public static  int RecyclerView_stackFromEnd = 11;

    public static  int[] RecyclerView = new int[] {
      0x010100c4,
      0x010100eb,
      0x010100f1,
      0x7f0400c4,
      0x7f0400c5,
      0x7f0400c6,
      0x7f0400c7,
      0x7f0400c8,
      0x7f0400f0,
      0x7f040147,
      0x7f040165,
      0x7f04016b
    };

    private styleable() {}
  }
}
