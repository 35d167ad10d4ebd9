package com.ralrelor.tv.core.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Settings model whose wire form has 73 elements, indexed 0 to 72. The hand-written serializer
 * below reads and writes them by index, so any element's position must agree across the
 * descriptor, this decoder and the constructor call.
 */
@Serializable
class AppSettings {
    /**
     * Stateless singleton serializer. Decoding keeps all of its state in locals, so one instance
     * can serve concurrent calls.
     */
    object `$serializer` : GeneratedSerializer<AppSettings> {
        /**
         * This must be assigned before the first encode or decode. Reading `descriptor` while it
         * is unassigned throws UninitializedPropertyAccessException.
         */
        private lateinit var generatedDescriptor: PluginGeneratedSerialDescriptor

        /**
         * Every begin/decode/end call in this object passes this descriptor, so its element count
         * and order must match indices 0..72 used here.
         */
        override val descriptor: SerialDescriptor
            get() = generatedDescriptor

        /**
         * Builds an AppSettings from either a fixed-order stream or a keyed stream. An index
         * outside 0..72 stops decoding with UnknownFieldException.
         */
        override fun deserialize(decoder: Decoder): AppSettings {
            // Reads the getter once so every call below sees the same descriptor instance.
            val descriptor: SerialDescriptor = descriptor
            val composite = decoder.beginStructure(descriptor)
            // Each elementN keeps its index number. The null, 0, false and 0f starting values are
            // placeholders, and only the matching bit in seen0, seen1 or seen2 shows whether a
            // value was actually read.
            var element0: List<Any?>? = null
            var element1: List<Any?>? = null
            var element2: String? = null
            var element3: String? = null
            var element4: String? = null
            // Primitive slots cannot start as null, so a zero here is indistinguishable from a
            // decoded zero except through the mask bit.
            var element5 = 0
            var element6: String? = null
            var element7: ServerInfo? = null
            var element8: Map<Any?, Any?>? = null
            var element9: Long? = null
            var element10: String? = null
            var element11: String? = null
            var element12: String? = null
            var element13 = false
            var element14 = 0
            var element15: String? = null
            var element16 = false
            var element17 = false
            var element18 = false
            var element19 = 0
            var element20 = false
            var element21 = false
            var element22 = 0f
            var element23 = false
            var element24: String? = null
            var element25: Map<Any?, Any?>? = null
            var element26 = false
            var element27: String? = null
            var element28 = 0
            var element29 = false
            var element30: Long? = null
            var element31 = 0
            var element32 = 0
            var element33: List<Any?>? = null
            var element34: Map<Any?, Any?>? = null
            var element35: Map<Any?, Any?>? = null
            var element36: Map<Any?, Any?>? = null
            var element37 = false
            var element38 = false
            var element39: Map<Any?, Any?>? = null
            var element40: List<Any?>? = null
            var element41: List<Any?>? = null
            var element42: List<Any?>? = null
            var element43: List<Any?>? = null
            var element44: List<Any?>? = null
            var element45: List<Any?>? = null
            var element46: List<Any?>? = null
            var element47: List<Any?>? = null
            var element48: List<Any?>? = null
            var element49 = 0
            var element50 = 0
            var element51 = 0
            var element52 = false
            var element53 = 0
            var element54 = 0
            var element55 = 0
            var element56 = false
            var element57 = false
            var element58 = 0
            var element59: String? = null
            var element60: String? = null
            var element61: String? = null
            var element62: String? = null
            var element63: String? = null
            var element64 = false
            var element65: String? = null
            var element66: String? = null
            var element67 = false
            var element68 = false
            var element69: List<Any?>? = null
            var element70: List<Any?>? = null
            var element71: List<Any?>? = null
            var element72: List<Any?>? = null
            // Bit masks of the decoded elements: seen0 holds 0..31, seen1 holds 32..63, seen2 holds 64..72.
            var seen0 = 0
            var seen1 = 0
            var seen2 = 0
            // Set only when decodeElementIndex returns -1, the library's "no more elements"
            // marker.
            var endOfInput = false
            // The decoder returns true here only when it guarantees that all elements arrive in
            // declaration order with none missing. That lets this branch skip the per-element
            // index lookup and the mask updates.
            if (composite.decodeSequentially()) {
                // Null is passed as the previous value because each element is read exactly once
                // on this path.
                element0 = composite.decodeSerializableElement(descriptor, 0, `$childSerializers`[0], null) as List<Any?>
                element1 = composite.decodeSerializableElement(descriptor, 1, `$childSerializers`[1], null) as List<Any?>
                // Elements 2, 7, 9, 30 and 63 go through the nullable decoder and may legitimately
                // end up null. The String elements read with decodeStringElement are never null
                // once decoded.
                element2 = composite.decodeNullableSerializableElement(
                    descriptor, 2, String.serializer(), null as String?
                )
                // decodeStringElement can only yield a non-null String. An explicit null for this
                // element makes the format's decoder fail rather than store null.
                element3 = composite.decodeStringElement(descriptor, 3)
                element4 = composite.decodeStringElement(descriptor, 4)
                element5 = composite.decodeIntElement(descriptor, 5)
                element6 = composite.decodeStringElement(descriptor, 6)
                element7 = composite.decodeNullableSerializableElement(
                    descriptor, 7, ServerInfo.`$serializer`, null as ServerInfo?
                )
                element8 = composite.decodeSerializableElement(descriptor, 8, `$childSerializers`[8], null) as Map<Any?, Any?>
                element9 = composite.decodeNullableSerializableElement(descriptor, 9, Long.serializer(), null as Long?)
                element10 = composite.decodeStringElement(descriptor, 10)
                element11 = composite.decodeStringElement(descriptor, 11)
                element12 = composite.decodeStringElement(descriptor, 12)
                element13 = composite.decodeBooleanElement(descriptor, 13)
                element14 = composite.decodeIntElement(descriptor, 14)
                element15 = composite.decodeStringElement(descriptor, 15)
                element16 = composite.decodeBooleanElement(descriptor, 16)
                element17 = composite.decodeBooleanElement(descriptor, 17)
                element18 = composite.decodeBooleanElement(descriptor, 18)
                element19 = composite.decodeIntElement(descriptor, 19)
                element20 = composite.decodeBooleanElement(descriptor, 20)
                element21 = composite.decodeBooleanElement(descriptor, 21)
                element22 = composite.decodeFloatElement(descriptor, 22)
                element23 = composite.decodeBooleanElement(descriptor, 23)
                element24 = composite.decodeStringElement(descriptor, 24)
                element25 = composite.decodeSerializableElement(descriptor, 25, `$childSerializers`[25], null) as Map<Any?, Any?>
                element26 = composite.decodeBooleanElement(descriptor, 26)
                element27 = composite.decodeStringElement(descriptor, 27)
                element28 = composite.decodeIntElement(descriptor, 28)
                element29 = composite.decodeBooleanElement(descriptor, 29)
                element30 = composite.decodeNullableSerializableElement(descriptor, 30, Long.serializer(), null as Long?)
                element31 = composite.decodeIntElement(descriptor, 31)
                element32 = composite.decodeIntElement(descriptor, 32)
                element33 = composite.decodeSerializableElement(descriptor, 33, `$childSerializers`[33], null) as List<Any?>
                element34 = composite.decodeSerializableElement(descriptor, 34, `$childSerializers`[34], null) as Map<Any?, Any?>
                element35 = composite.decodeSerializableElement(descriptor, 35, `$childSerializers`[35], null) as Map<Any?, Any?>
                element36 = composite.decodeSerializableElement(descriptor, 36, `$childSerializers`[36], null) as Map<Any?, Any?>
                element37 = composite.decodeBooleanElement(descriptor, 37)
                element38 = composite.decodeBooleanElement(descriptor, 38)
                element39 = composite.decodeSerializableElement(descriptor, 39, `$childSerializers`[39], null) as Map<Any?, Any?>
                element40 = composite.decodeSerializableElement(descriptor, 40, `$childSerializers`[40], null) as List<Any?>
                element41 = composite.decodeSerializableElement(descriptor, 41, `$childSerializers`[41], null) as List<Any?>
                element42 = composite.decodeSerializableElement(descriptor, 42, `$childSerializers`[42], null) as List<Any?>
                element43 = composite.decodeSerializableElement(descriptor, 43, `$childSerializers`[43], null) as List<Any?>
                element44 = composite.decodeSerializableElement(descriptor, 44, `$childSerializers`[44], null) as List<Any?>
                element45 = composite.decodeSerializableElement(descriptor, 45, `$childSerializers`[45], null) as List<Any?>
                element46 = composite.decodeSerializableElement(descriptor, 46, `$childSerializers`[46], null) as List<Any?>
                element47 = composite.decodeSerializableElement(descriptor, 47, `$childSerializers`[47], null) as List<Any?>
                element48 = composite.decodeSerializableElement(descriptor, 48, `$childSerializers`[48], null) as List<Any?>
                element49 = composite.decodeIntElement(descriptor, 49)
                element50 = composite.decodeIntElement(descriptor, 50)
                element51 = composite.decodeIntElement(descriptor, 51)
                element52 = composite.decodeBooleanElement(descriptor, 52)
                element53 = composite.decodeIntElement(descriptor, 53)
                element54 = composite.decodeIntElement(descriptor, 54)
                element55 = composite.decodeIntElement(descriptor, 55)
                element56 = composite.decodeBooleanElement(descriptor, 56)
                element57 = composite.decodeBooleanElement(descriptor, 57)
                element58 = composite.decodeIntElement(descriptor, 58)
                element59 = composite.decodeStringElement(descriptor, 59)
                element60 = composite.decodeStringElement(descriptor, 60)
                element61 = composite.decodeStringElement(descriptor, 61)
                element62 = composite.decodeStringElement(descriptor, 62)
                element63 = composite.decodeNullableSerializableElement(
                    descriptor, 63, String.serializer(), null as String?
                )
                element64 = composite.decodeBooleanElement(descriptor, 64)
                element65 = composite.decodeStringElement(descriptor, 65)
                element66 = composite.decodeStringElement(descriptor, 66)
                element67 = composite.decodeBooleanElement(descriptor, 67)
                element68 = composite.decodeBooleanElement(descriptor, 68)
                element69 = composite.decodeSerializableElement(descriptor, 69, `$childSerializers`[69], null) as List<Any?>
                element70 = composite.decodeSerializableElement(descriptor, 70, `$childSerializers`[70], null) as List<Any?>
                element71 = composite.decodeSerializableElement(descriptor, 71, `$childSerializers`[71], null) as List<Any?>
                element72 = composite.decodeSerializableElement(descriptor, 72, `$childSerializers`[72], null) as List<Any?>
                // Every element is present.
                seen0 = -1
                // 511 is 2^9 - 1, bits 0..8, one bit for each of the nine elements 64..72. seen0
                // and seen1 use -1 because all 32 bits of each are in use.
                seen2 = 511
                seen1 = -1
            } else {
                // Keyed formats may send elements in any order, omit some, or repeat some. The
                // loop runs until the decoder reports the end of the structure.
                while (!endOfInput) {
                    // Returns an element index from the descriptor, or -1 at the end. Any other
                    // negative value, such as the library's unknown-name marker, falls through to
                    // the else branch and throws.
                    val index = composite.decodeElementIndex(descriptor)
                    when (index) {
                        -1 -> endOfInput = true
                        0 -> {
                            // The current value goes in as the previous value, so a repeated key
                            // for a list or map element can be merged by formats that support it.
                            // Otherwise the later occurrence replaces the earlier one.
                            element0 = composite.decodeSerializableElement(
                                descriptor, 0, `$childSerializers`[0], element0
                            ) as List<Any?>
                            // Element i sets bit (i % 32) in mask i / 32. Element 0 is bit 0 of
                            // seen0.
                            seen0 = seen0 or 1
                        }
                        1 -> {
                            element1 = composite.decodeSerializableElement(
                                descriptor, 1, `$childSerializers`[1], element1
                            ) as List<Any?>
                            seen0 = seen0 or (1 shl 1)
                        }
                        2 -> {
                            // The nullable decoder also receives the previous value. An explicit
                            // null in the input still counts as seen, so the mask bit is set even
                            // when element2 stays null.
                            element2 = composite.decodeNullableSerializableElement(
                                descriptor, 2, String.serializer(), element2
                            )
                            seen0 = seen0 or (1 shl 2)
                        }
                        3 -> {
                            // Primitive and String elements take no previous value, so a repeated
                            // key simply overwrites the earlier value.
                            element3 = composite.decodeStringElement(descriptor, 3)
                            seen0 = seen0 or (1 shl 3)
                        }
                        4 -> {
                            element4 = composite.decodeStringElement(descriptor, 4)
                            seen0 = seen0 or (1 shl 4)
                        }
                        5 -> {
                            element5 = composite.decodeIntElement(descriptor, 5)
                            seen0 = seen0 or (1 shl 5)
                        }
                        6 -> {
                            element6 = composite.decodeStringElement(descriptor, 6)
                            seen0 = seen0 or (1 shl 6)
                        }
                        7 -> {
                            element7 = composite.decodeNullableSerializableElement(
                                descriptor, 7, ServerInfo.`$serializer`, element7
                            )
                            seen0 = seen0 or (1 shl 7)
                        }
                        8 -> {
                            element8 = composite.decodeSerializableElement(
                                descriptor, 8, `$childSerializers`[8], element8
                            ) as Map<Any?, Any?>
                            seen0 = seen0 or (1 shl 8)
                        }
                        9 -> {
                            element9 = composite.decodeNullableSerializableElement(
                                descriptor, 9, Long.serializer(), element9
                            )
                            seen0 = seen0 or (1 shl 9)
                        }
                        10 -> {
                            element10 = composite.decodeStringElement(descriptor, 10)
                            seen0 = seen0 or (1 shl 10)
                        }
                        11 -> {
                            element11 = composite.decodeStringElement(descriptor, 11)
                            seen0 = seen0 or (1 shl 11)
                        }
                        12 -> {
                            element12 = composite.decodeStringElement(descriptor, 12)
                            seen0 = seen0 or (1 shl 12)
                        }
                        13 -> {
                            element13 = composite.decodeBooleanElement(descriptor, 13)
                            seen0 = seen0 or (1 shl 13)
                        }
                        14 -> {
                            element14 = composite.decodeIntElement(descriptor, 14)
                            seen0 = seen0 or (1 shl 14)
                        }
                        15 -> {
                            element15 = composite.decodeStringElement(descriptor, 15)
                            seen0 = seen0 or (1 shl 15)
                        }
                        16 -> {
                            element16 = composite.decodeBooleanElement(descriptor, 16)
                            seen0 = seen0 or (1 shl 16)
                        }
                        17 -> {
                            element17 = composite.decodeBooleanElement(descriptor, 17)
                            seen0 = seen0 or (1 shl 17)
                        }
                        18 -> {
                            element18 = composite.decodeBooleanElement(descriptor, 18)
                            seen0 = seen0 or (1 shl 18)
                        }
                        19 -> {
                            element19 = composite.decodeIntElement(descriptor, 19)
                            seen0 = seen0 or (1 shl 19)
                        }
                        20 -> {
                            element20 = composite.decodeBooleanElement(descriptor, 20)
                            seen0 = seen0 or (1 shl 20)
                        }
                        21 -> {
                            element21 = composite.decodeBooleanElement(descriptor, 21)
                            seen0 = seen0 or (1 shl 21)
                        }
                        22 -> {
                            element22 = composite.decodeFloatElement(descriptor, 22)
                            seen0 = seen0 or (1 shl 22)
                        }
                        23 -> {
                            element23 = composite.decodeBooleanElement(descriptor, 23)
                            seen0 = seen0 or (1 shl 23)
                        }
                        24 -> {
                            element24 = composite.decodeStringElement(descriptor, 24)
                            seen0 = seen0 or (1 shl 24)
                        }
                        25 -> {
                            element25 = composite.decodeSerializableElement(
                                descriptor, 25, `$childSerializers`[25], element25
                            ) as Map<Any?, Any?>
                            seen0 = seen0 or (1 shl 25)
                        }
                        26 -> {
                            element26 = composite.decodeBooleanElement(descriptor, 26)
                            seen0 = seen0 or (1 shl 26)
                        }
                        27 -> {
                            element27 = composite.decodeStringElement(descriptor, 27)
                            seen0 = seen0 or (1 shl 27)
                        }
                        28 -> {
                            element28 = composite.decodeIntElement(descriptor, 28)
                            seen0 = seen0 or (1 shl 28)
                        }
                        29 -> {
                            element29 = composite.decodeBooleanElement(descriptor, 29)
                            seen0 = seen0 or (1 shl 29)
                        }
                        30 -> {
                            element30 = composite.decodeNullableSerializableElement(
                                descriptor, 30, Long.serializer(), element30
                            )
                            seen0 = seen0 or (1 shl 30)
                        }
                        31 -> {
                            element31 = composite.decodeIntElement(descriptor, 31)
                            // 1 shl 31 is Int.MIN_VALUE, the sign bit. seen0 is negative whenever
                            // element 31 has been read, so tests on the mask must use bit
                            // operations, not comparisons.
                            seen0 = seen0 or (1 shl 31)
                        }
                        32 -> {
                            element32 = composite.decodeIntElement(descriptor, 32)
                            // Index 32 starts over at bit 0 of seen1. For example, element 45 sets
                            // bit 13 of seen1 because 45 - 32 = 13.
                            seen1 = seen1 or 1
                        }
                        33 -> {
                            element33 = composite.decodeSerializableElement(
                                descriptor, 33, `$childSerializers`[33], element33
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 1)
                        }
                        34 -> {
                            element34 = composite.decodeSerializableElement(
                                descriptor, 34, `$childSerializers`[34], element34
                            ) as Map<Any?, Any?>
                            seen1 = seen1 or (1 shl 2)
                        }
                        35 -> {
                            element35 = composite.decodeSerializableElement(
                                descriptor, 35, `$childSerializers`[35], element35
                            ) as Map<Any?, Any?>
                            seen1 = seen1 or (1 shl 3)
                        }
                        36 -> {
                            element36 = composite.decodeSerializableElement(
                                descriptor, 36, `$childSerializers`[36], element36
                            ) as Map<Any?, Any?>
                            seen1 = seen1 or (1 shl 4)
                        }
                        37 -> {
                            element37 = composite.decodeBooleanElement(descriptor, 37)
                            seen1 = seen1 or (1 shl 5)
                        }
                        38 -> {
                            element38 = composite.decodeBooleanElement(descriptor, 38)
                            seen1 = seen1 or (1 shl 6)
                        }
                        39 -> {
                            element39 = composite.decodeSerializableElement(
                                descriptor, 39, `$childSerializers`[39], element39
                            ) as Map<Any?, Any?>
                            seen1 = seen1 or (1 shl 7)
                        }
                        40 -> {
                            element40 = composite.decodeSerializableElement(
                                descriptor, 40, `$childSerializers`[40], element40
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 8)
                        }
                        41 -> {
                            element41 = composite.decodeSerializableElement(
                                descriptor, 41, `$childSerializers`[41], element41
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 9)
                        }
                        42 -> {
                            element42 = composite.decodeSerializableElement(
                                descriptor, 42, `$childSerializers`[42], element42
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 10)
                        }
                        43 -> {
                            element43 = composite.decodeSerializableElement(
                                descriptor, 43, `$childSerializers`[43], element43
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 11)
                        }
                        44 -> {
                            element44 = composite.decodeSerializableElement(
                                descriptor, 44, `$childSerializers`[44], element44
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 12)
                        }
                        45 -> {
                            element45 = composite.decodeSerializableElement(
                                descriptor, 45, `$childSerializers`[45], element45
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 13)
                        }
                        46 -> {
                            element46 = composite.decodeSerializableElement(
                                descriptor, 46, `$childSerializers`[46], element46
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 14)
                        }
                        47 -> {
                            element47 = composite.decodeSerializableElement(
                                descriptor, 47, `$childSerializers`[47], element47
                            ) as List<Any?>
                            seen1 = seen1 or (1 shl 15)
                        }
                        48 -> {
                            element48 = composite.decodeSerializableElement(
                                descriptor, 48, `$childSerializers`[48], element48
                            ) as List<Any?>
                            // Element 48 maps to bit 16 of seen1 because 48 - 32 = 16.
                            seen1 = seen1 or (1 shl 16)
                        }
                        49 -> {
                            element49 = composite.decodeIntElement(descriptor, 49)
                            seen1 = seen1 or (1 shl 17)
                        }
                        50 -> {
                            element50 = composite.decodeIntElement(descriptor, 50)
                            seen1 = seen1 or (1 shl 18)
                        }
                        51 -> {
                            element51 = composite.decodeIntElement(descriptor, 51)
                            seen1 = seen1 or (1 shl 19)
                        }
                        52 -> {
                            element52 = composite.decodeBooleanElement(descriptor, 52)
                            seen1 = seen1 or (1 shl 20)
                        }
                        53 -> {
                            element53 = composite.decodeIntElement(descriptor, 53)
                            seen1 = seen1 or (1 shl 21)
                        }
                        54 -> {
                            element54 = composite.decodeIntElement(descriptor, 54)
                            seen1 = seen1 or (1 shl 22)
                        }
                        55 -> {
                            element55 = composite.decodeIntElement(descriptor, 55)
                            seen1 = seen1 or (1 shl 23)
                        }
                        56 -> {
                            element56 = composite.decodeBooleanElement(descriptor, 56)
                            seen1 = seen1 or (1 shl 24)
                        }
                        57 -> {
                            element57 = composite.decodeBooleanElement(descriptor, 57)
                            seen1 = seen1 or (1 shl 25)
                        }
                        58 -> {
                            element58 = composite.decodeIntElement(descriptor, 58)
                            seen1 = seen1 or (1 shl 26)
                        }
                        59 -> {
                            element59 = composite.decodeStringElement(descriptor, 59)
                            seen1 = seen1 or (1 shl 27)
                        }
                        60 -> {
                            element60 = composite.decodeStringElement(descriptor, 60)
                            seen1 = seen1 or (1 shl 28)
                        }
                        61 -> {
                            element61 = composite.decodeStringElement(descriptor, 61)
                            seen1 = seen1 or (1 shl 29)
                        }
                        62 -> {
                            element62 = composite.decodeStringElement(descriptor, 62)
                            seen1 = seen1 or (1 shl 30)
                        }
                        63 -> {
                            element63 = composite.decodeNullableSerializableElement(
                                descriptor, 63, String.serializer(), element63
                            )
                            seen1 = seen1 or (1 shl 31)
                        }
                        64 -> {
                            element64 = composite.decodeBooleanElement(descriptor, 64)
                            // Index 64 starts over at bit 0 of seen2. Only bits 0..8 are used,
                            // which matches the 511 set on the sequential path.
                            seen2 = seen2 or 1
                        }
                        65 -> {
                            element65 = composite.decodeStringElement(descriptor, 65)
                            seen2 = seen2 or (1 shl 1)
                        }
                        66 -> {
                            element66 = composite.decodeStringElement(descriptor, 66)
                            seen2 = seen2 or (1 shl 2)
                        }
                        67 -> {
                            element67 = composite.decodeBooleanElement(descriptor, 67)
                            seen2 = seen2 or (1 shl 3)
                        }
                        68 -> {
                            element68 = composite.decodeBooleanElement(descriptor, 68)
                            seen2 = seen2 or (1 shl 4)
                        }
                        69 -> {
                            element69 = composite.decodeSerializableElement(
                                descriptor, 69, `$childSerializers`[69], element69
                            ) as List<Any?>
                            seen2 = seen2 or (1 shl 5)
                        }
                        70 -> {
                            element70 = composite.decodeSerializableElement(
                                descriptor, 70, `$childSerializers`[70], element70
                            ) as List<Any?>
                            seen2 = seen2 or (1 shl 6)
                        }
                        71 -> {
                            element71 = composite.decodeSerializableElement(
                                descriptor, 71, `$childSerializers`[71], element71
                            ) as List<Any?>
                            seen2 = seen2 or (1 shl 7)
                        }
                        72 -> {
                            element72 = composite.decodeSerializableElement(
                                descriptor, 72, `$childSerializers`[72], element72
                            ) as List<Any?>
                            // Element 72 is the last one, at bit 8 of seen2 because 72 - 64 = 8.
                            // Adding an element 73 would need a ninth bit in seen2 and a new case
                            // here.
                            seen2 = seen2 or (1 shl 8)
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            // Must run after all elements are read, including on the sequential path. This closes
            // the structure in the decoder so the enclosing decoder continues right after this
            // object.
            composite.endStructure(descriptor)
            // Arguments are passed positionally: the three masks first, then elements 0..72 in
            // index order, then a trailing null. Swapping any two of them silently moves a value
            // into the wrong field when their types coincide, for example two Ints or two Strings.
            return AppSettings(
                seen0,
                seen1,
                seen2,
                element0,
                element1,
                element2,
                element3,
                element4,
                element5,
                element6,
                element7,
                element8,
                element9,
                element10,
                element11,
                element12,
                element13,
                element14,
                element15,
                element16,
                element17,
                element18,
                element19,
                element20,
                element21,
                element22,
                element23,
                element24,
                element25,
                element26,
                element27,
                element28,
                element29,
                element30,
                element31,
                element32,
                element33,
                element34,
                element35,
                element36,
                element37,
                element38,
                element39,
                element40,
                element41,
                element42,
                element43,
                element44,
                element45,
                element46,
                element47,
                element48,
                element49,
                element50,
                element51,
                element52,
                element53,
                element54,
                element55,
                element56,
                element57,
                element58,
                element59,
                element60,
                element61,
                element62,
                element63,
                element64,
                element65,
                element66,
                element67,
                element68,
                element69,
                element70,
                element71,
                element72,
                null
            )
        }

        /**
         * Writes every field through write$Self between beginStructure and endStructure. The
         * element indices it writes must match the ones the decoder above accepts.
         */
        override fun serialize(encoder: Encoder, value: AppSettings) {
            val descriptor: SerialDescriptor = descriptor
            val composite = encoder.beginStructure(descriptor)
            // Called with the same descriptor that opened the structure, so the element indices it
            // writes resolve against the same layout used for reading.
            AppSettings.`write$Self`(value, composite, descriptor)
            composite.endStructure(descriptor)
        }
    }

    companion object {
        /**
         * Returns the same singleton on every call, so callers can cache or compare it.
         */
        fun serializer(): KSerializer<AppSettings> {
            return `$serializer`
        }
    }
}
