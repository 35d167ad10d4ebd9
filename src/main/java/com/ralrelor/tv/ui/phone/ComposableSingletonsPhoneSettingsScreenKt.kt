/*
 * Keeps a fixed set of Compose content lambdas as shared singletons, so callers reuse one instance
 * per slot instead of building a new lambda on every recomposition. Each internal val passes a
 * block class's INSTANCE to composableLambdaInstance, together with its own integer key and
 * tracked = false, and then casts the result to the function shape its call site expects. Entries
 * typed Function3<RowScope, Composer, Int, Unit> take a RowScope receiver and fit row-style
 * content slots. Entries typed Function2<Composer, Int, Unit> fit plain content slots. Every value
 * is built once, when the object is first accessed, and is never reassigned.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The suppression covers the cast at the end of each entry. composableLambdaInstance returns a
 * general composable lambda, and generic erasure means the cast to a parameterized function type
 * cannot be checked at runtime. A wrong shape therefore shows up only when the lambda is invoked,
 * so keep each cast matching the block's real parameter list. Give every new entry its own key.
 * The block suffixes do not follow the lambda_N numbering (lambda_2 wraps $12 and lambda_10 wraps
 * $2), so pair entries with blocks by name, not by position. In both shapes, the Int argument is
 * the Compose changed-flags bitmask.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PhoneSettingsScreenKt` {

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_1 = composableLambdaInstance(
        key = -1632678975,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$1`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_2 = composableLambdaInstance(
        key = -490261543,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$12`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_3 = composableLambdaInstance(
        key = -1704143863,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$23`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_4 = composableLambdaInstance(
        key = -1340547387,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$34`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_5 = composableLambdaInstance(
        key = -1009395379,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$45`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_6 = composableLambdaInstance(
        key = -348290315,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$56`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_7 = composableLambdaInstance(
        key = 1959222148,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$67`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_8 = composableLambdaInstance(
        key = -143231355,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$69`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_9 = composableLambdaInstance(
        key = -1483100562,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$70`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_10 = composableLambdaInstance(
        key = -1507664329,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$2`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_11 = composableLambdaInstance(
        key = -1280064403,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$3`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_12 = composableLambdaInstance(
        key = -821904830,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$4`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_13 = composableLambdaInstance(
        key = 1974516902,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$5`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_14 = composableLambdaInstance(
        key = -1444569521,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$6`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_15 = composableLambdaInstance(
        key = 1537363735,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$7`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_16 = composableLambdaInstance(
        key = 2059079580,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$8`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_17 = composableLambdaInstance(
        key = 939405464,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$9`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_18 = composableLambdaInstance(
        key = -606834049,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$10`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_19 = composableLambdaInstance(
        key = 1260843574,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$11`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_20 = composableLambdaInstance(
        key = -1771625565,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$13`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_21 = composableLambdaInstance(
        key = 1600174305,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$14`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_22 = composableLambdaInstance(
        key = -2001071748,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$15`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_23 = composableLambdaInstance(
        key = -315171813,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$16`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_24 = composableLambdaInstance(
        key = 20386967,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$17`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_25 = composableLambdaInstance(
        key = -1500032871,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$18`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_26 = composableLambdaInstance(
        key = -2084804521,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$19`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_27 = composableLambdaInstance(
        key = 1917776950,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$20`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_28 = composableLambdaInstance(
        key = -2120121686,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$21`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_29 = composableLambdaInstance(
        key = 289295536,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$22`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_30 = composableLambdaInstance(
        key = 1731774958,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$24`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_31 = composableLambdaInstance(
        key = 2015680217,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$25`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_32 = composableLambdaInstance(
        key = -1225710832,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$26`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_33 = composableLambdaInstance(
        key = -1529236396,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$27`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_34 = composableLambdaInstance(
        key = -388201031,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$28`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_35 = composableLambdaInstance(
        key = -1115610952,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$29`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_36 = composableLambdaInstance(
        key = -1171817478,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$30`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_37 = composableLambdaInstance(
        key = 1323189875,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$31`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_38 = composableLambdaInstance(
        key = 1775115434,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$32`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_39 = composableLambdaInstance(
        key = -524698650,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$33`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_40 = composableLambdaInstance(
        key = 1509717,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$35`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_41 = composableLambdaInstance(
        key = 1946122012,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$36`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_42 = composableLambdaInstance(
        key = -1384328030,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$37`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_43 = composableLambdaInstance(
        key = -1725128022,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$38`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_44 = composableLambdaInstance(
        key = 432812115,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$39`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_45 = composableLambdaInstance(
        key = 1640730290,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$40`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_46 = composableLambdaInstance(
        key = 282662994,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$41`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_47 = composableLambdaInstance(
        key = 278117745,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$42`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_48 = composableLambdaInstance(
        key = -185942694,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$43`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_49 = composableLambdaInstance(
        key = -1332483207,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$44`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_50 = composableLambdaInstance(
        key = -2039470276,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$46`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_51 = composableLambdaInstance(
        key = -307995513,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$47`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_52 = composableLambdaInstance(
        key = -281761623,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$48`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_53 = composableLambdaInstance(
        key = 478906359,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$49`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_54 = composableLambdaInstance(
        key = 1148159,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$50`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_55 = composableLambdaInstance(
        key = 294243992,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$51`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_56 = composableLambdaInstance(
        key = 586933505,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$52`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_57 = composableLambdaInstance(
        key = 765416911,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$53`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_58 = composableLambdaInstance(
        key = -1566500232,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$54`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_59 = composableLambdaInstance(
        key = -455201681,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$55`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_60 = composableLambdaInstance(
        key = -2054895336,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$57`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_61 = composableLambdaInstance(
        key = -511918572,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$58`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_62 = composableLambdaInstance(
        key = 1341590934,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$59`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_63 = composableLambdaInstance(
        key = 379947011,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$60`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_64 = composableLambdaInstance(
        key = 1169406138,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$61`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_65 = composableLambdaInstance(
        key = 345724667,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$62`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_66 = composableLambdaInstance(
        key = -1316709666,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$63`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_67 = composableLambdaInstance(
        key = 940741333,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$64`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_68 = composableLambdaInstance(
        key = -962718762,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$65`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_69 = composableLambdaInstance(
        key = -477956804,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$66`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * 编译器生成的包装 Composable lambda；缓存 content lambda 以便 Compose runtime 在重组时稳定复用。
     */
    internal val lambda_70 = composableLambdaInstance(
        key = 1878471195,
        tracked = false,
        block = `ComposableSingletons$PhoneSettingsScreenKt$68`.INSTANCE,
    ) as Function2<Composer, Int, Unit>
}
