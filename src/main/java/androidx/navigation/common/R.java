package androidx.navigation.common;

public final class R {
  private R() {}

  public static final class attr {
    // aapt resource value: 0x7f040000
    public static  int action = 0x7f040000;

    // aapt resource value: 0x7f04002f
    public static  int argType = 0x7f04002f;

    // aapt resource value: 0x7f0400a5
    public static  int destination = 0x7f0400a5;

    // aapt resource value: 0x7f0400bf
    public static  int enterAnim = 0x7f0400bf;

    // aapt resource value: 0x7f0400c0
    public static  int exitAnim = 0x7f0400c0;

    // aapt resource value: 0x7f0400ee
    public static  int launchSingleTop = 0x7f0400ee;

    // aapt resource value: 0x7f04011d
    public static  int mimeType = 0x7f04011d;

    // aapt resource value: 0x7f040124
    public static  int nullable = 0x7f040124;

    // aapt resource value: 0x7f040131
    public static  int popEnterAnim = 0x7f040131;

    // aapt resource value: 0x7f040132
    public static  int popExitAnim = 0x7f040132;

    // aapt resource value: 0x7f040133
    public static  int popUpTo = 0x7f040133;

    // aapt resource value: 0x7f040134
    public static  int popUpToInclusive = 0x7f040134;

    // aapt resource value: 0x7f040135
    public static  int popUpToSaveState = 0x7f040135;

    // aapt resource value: 0x7f040146
    public static  int restoreState = 0x7f040146;

    // aapt resource value: 0x7f040148
    public static  int route = 0x7f040148;

    // aapt resource value: 0x7f04016c
    public static  int startDestination = 0x7f04016c;

    // aapt resource value: 0x7f0401a8
    public static  int uri = 0x7f0401a8;

    private attr() {}
  }
  public static final class styleable {
    // aapt resource value: 0
    public static  int NavAction_android_id = 0;

    // aapt resource value: 1
    public static  int NavAction_destination = 1;

    // aapt resource value: 2
    public static  int NavAction_enterAnim = 2;

    // aapt resource value: 3
    public static  int NavAction_exitAnim = 3;

    // aapt resource value: 4
    public static  int NavAction_launchSingleTop = 4;

    // aapt resource value: 5
    public static  int NavAction_popEnterAnim = 5;

    // aapt resource value: 6
    public static  int NavAction_popExitAnim = 6;

    // aapt resource value: 7
    public static  int NavAction_popUpTo = 7;

    // aapt resource value: 8
    public static  int NavAction_popUpToInclusive = 8;

    // aapt resource value: 9
    public static  int NavAction_popUpToSaveState = 9;

    // aapt resource value: 10
    public static  int NavAction_restoreState = 10;

    // aapt resource value: 1
    public static  int NavArgument_android_defaultValue = 1;

    // aapt resource value: 0
    public static  int NavArgument_android_name = 0;

    // aapt resource value: 2
    public static  int NavArgument_argType = 2;

    // aapt resource value: 3
    public static  int NavArgument_nullable = 3;

    // aapt resource value: 1
    public static  int NavDeepLink_action = 1;

    // aapt resource value: 0
    public static  int NavDeepLink_android_autoVerify = 0;

    // aapt resource value: 2
    public static  int NavDeepLink_mimeType = 2;

    // aapt resource value: 3
    public static  int NavDeepLink_uri = 3;

    // aapt resource value: 0
    public static  int NavGraphNavigator_startDestination = 0;

    // aapt resource value: 1
    public static  int Navigator_android_id = 1;

    // aapt resource value: 0
    public static  int Navigator_android_label = 0;

    // aapt resource value: 2
    public static  int Navigator_route = 2;

    public static  int[] NavAction = new int[] {
      0x010100d0,
      0x7f0400a5,
      0x7f0400bf,
      0x7f0400c0,
      0x7f0400ee,
      0x7f040131,
      0x7f040132,
      0x7f040133,
      0x7f040134,
      0x7f040135,
      0x7f040146
    };

    public static  int[] NavArgument = new int[] {
      0x01010003,
      0x010101ed,
      0x7f04002f,
      0x7f040124
    };

    public static  int[] NavDeepLink = new int[] {
      0x010104ee,
      0x7f040000,
      0x7f04011d,
      0x7f0401a8
    };

    public static  int[] NavGraphNavigator = new int[] {
      0x7f04016c
    };

    public static  int[] Navigator = new int[] {
      0x01010001,
      0x010100d0,
      0x7f040148
    };

    private styleable() {}
  }
}
