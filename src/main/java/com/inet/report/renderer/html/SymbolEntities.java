/*
 * Translates character codes of a symbol font into HTML hexadecimal character references. A
 * private static table is filled once by the static initializer and only read afterwards. It maps
 * each supported code between 32 and 254 to a Unicode code point written as bare hex digits.
 * toHtmlEntity looks a code up and wraps those digits as "&#x...;". Codes without an entry yield
 * null, so callers need their own fallback for them.
 */
package com.inet.report.renderer.html;

import java.util.HashMap;

/**
 * Support for some symbols defined by HTML entities. when you provide content for an element, you use a character
 * reference instead of a regular character 
 */
public class SymbolEntities {

    /**
     * The symbol references as hexadecimal Unicode code points
     */
    private static final HashMap<Integer,String> symbolCodes = new HashMap<Integer,String>();

    /**
     * Initialize map
     */
    static {
        // Keys are the incoming character codes and values are hex digits without prefix or
        // terminator. The key set is sparse: codes such as 39, 43 and 51 to 53 have no entry, and
        // toHtmlEntity returns null for them.
        symbolCodes.put( 32, "0020" );// space
        symbolCodes.put( 33, "270F" );// ✏
        symbolCodes.put( 34, "2702" );// ✂
        symbolCodes.put( 35, "2701" );// ✁
        // Values with five hex digits lie above U+FFFF; a numeric character reference names the
        // code point directly, so no surrogate pair has to be produced for these entries.
        symbolCodes.put( 36, "1F453" );// 👓
        symbolCodes.put( 37, "1F514" );// 🔔
        symbolCodes.put( 38, "1F4D6" );// 📖
        symbolCodes.put( 40, "260E" );// ☎
        symbolCodes.put( 41, "2706" );// ✆
        symbolCodes.put( 42, "2709" );// ✉
        symbolCodes.put( 44, "1F4EA" );// 📪
        symbolCodes.put( 45, "1F4EB" );// 📫
        symbolCodes.put( 46, "1F4EC" );// 📬
        symbolCodes.put( 47, "1F4ED" );// 📭
        symbolCodes.put( 48, "1F4C1" );// 📁
        symbolCodes.put( 49, "1F4C2" );// 📂
        symbolCodes.put( 50, "1F4C4" );// 📄
        symbolCodes.put( 54, "231B" );// ⌛
        symbolCodes.put( 55, "2328" );// ⌨
        symbolCodes.put( 58, "1F4BB" );// 💻
        symbolCodes.put( 60, "1F4BE" );// 💾
        symbolCodes.put( 62, "2707" );// ✇
        symbolCodes.put( 63, "270D" );// ✍
        symbolCodes.put( 65, "270C" );// ✌
        symbolCodes.put( 66, "1F44C" );// 👌
        symbolCodes.put( 67, "1F44D" );// 👍
        symbolCodes.put( 68, "1F44E" );// 👎
        symbolCodes.put( 69, "261C" );// ☜
        symbolCodes.put( 70, "261E" );// ☞
        symbolCodes.put( 71, "261D" );// ☝
        symbolCodes.put( 72, "261F" );// ☟
        symbolCodes.put( 73, "270B" );// ✋
        symbolCodes.put( 74, "263A" );// ☺
        symbolCodes.put( 75, "1F610" );// 😐
        symbolCodes.put( 76, "2639" );// ☹
        symbolCodes.put( 77, "1F4A3" );// 💣
        symbolCodes.put( 78, "2620" );// ☠
        symbolCodes.put( 79, "2690" );// ⚐
        symbolCodes.put( 80, "1F6A9" );// 🚩
        symbolCodes.put( 81, "2708" );// ✈
        symbolCodes.put( 82, "263C" );// ☼
        symbolCodes.put( 83, "1F4A7" );// 💧
        symbolCodes.put( 84, "2744" );// ❄
        symbolCodes.put( 86, "271E" );// ✞
        symbolCodes.put( 88, "2720" );// ✠
        symbolCodes.put( 89, "2721" );// ✡
        symbolCodes.put( 90, "262A" );// ☪
        symbolCodes.put( 91, "262F" );// ☯
        symbolCodes.put( 92, "0950" );// ॐ
        symbolCodes.put( 93, "2638" );// ☸
        symbolCodes.put( 94, "2648" );// ♈
        symbolCodes.put( 95, "2649" );// ♉
        symbolCodes.put( 96, "264A" );// ♊
        symbolCodes.put( 97, "264B" );// ♋
        symbolCodes.put( 98, "264C" );// ♌
        symbolCodes.put( 99, "264D" );// ♍
        symbolCodes.put( 100, "264E" );// ♎
        symbolCodes.put( 101, "264F" );// ♏
        symbolCodes.put( 102, "2650" );// ♐
        symbolCodes.put( 103, "2651" );// ♑
        symbolCodes.put( 104, "2652" );// ♒
        symbolCodes.put( 105, "2653" );// ♓
        // Codes 106 and 107 both map to the same ampersand code point; repeated values are fine,
        // but a repeated key in this block would silently replace the earlier put.
        symbolCodes.put( 106, "0026" );// &
        symbolCodes.put( 107, "0026" );// &
        symbolCodes.put( 108, "25CF" );// ●
        symbolCodes.put( 109, "274D" );// ❍
        symbolCodes.put( 110, "25A0" );// ■
        symbolCodes.put( 111, "25A1" );// □
        symbolCodes.put( 113, "2751" );// ❑
        symbolCodes.put( 114, "2752" );// ❒
        symbolCodes.put( 115, "2B27" );// ⬧
        symbolCodes.put( 116, "29EB" );// ⧫
        symbolCodes.put( 117, "25C6" );// ◆
        symbolCodes.put( 118, "2756" );// ❖
        symbolCodes.put( 119, "2B25" );// ⬥
        symbolCodes.put( 120, "2327" );// ⌧
        symbolCodes.put( 121, "2353" );// ⍓
        symbolCodes.put( 122, "2318" );// ⌘
        symbolCodes.put( 123, "2740" );// ❀
        symbolCodes.put( 124, "273F" );// ✿
        symbolCodes.put( 125, "275D" );// ❝
        symbolCodes.put( 126, "275E" );// ❞
        symbolCodes.put( 127, "25AF" );// ▯
        // Codes 128 to 149 form consecutive runs of code points, so adding an entry inside a run
        // must keep the key and the code point in step.
        symbolCodes.put( 128, "24EA" );// ⓪
        symbolCodes.put( 129, "2460" );// ①
        symbolCodes.put( 130, "2461" );// ②
        symbolCodes.put( 131, "2462" );// ③
        symbolCodes.put( 132, "2463" );// ④
        symbolCodes.put( 133, "2464" );// ⑤
        symbolCodes.put( 134, "2465" );// ⑥
        symbolCodes.put( 135, "2466" );// ⑦
        symbolCodes.put( 136, "2467" );// ⑧
        symbolCodes.put( 137, "2468" );// ⑨
        symbolCodes.put( 138, "2469" );// ⑩
        symbolCodes.put( 139, "24FF" );// ⓿
        symbolCodes.put( 140, "2776" );// ❶
        symbolCodes.put( 141, "2777" );// ❷
        symbolCodes.put( 142, "2778" );// ❸
        symbolCodes.put( 143, "2779" );// ❹
        symbolCodes.put( 144, "277A" );// ❺
        symbolCodes.put( 145, "277B" );// ❻
        symbolCodes.put( 146, "277C" );// ❼
        symbolCodes.put( 147, "277D" );// ❽
        symbolCodes.put( 148, "277E" );// ❾
        symbolCodes.put( 149, "277F" );// ❿
        // Codes 150 to 157 are skipped, so the numbered symbols above end at 149 and this group
        // starts at 158.
        symbolCodes.put( 158, "00B7" );// ·
        symbolCodes.put( 159, "2022" );// •
        symbolCodes.put( 160, "25AA" );// ▪
        symbolCodes.put( 161, "25CB" );// ○
        symbolCodes.put( 162, "2B55" );// ⭕
        symbolCodes.put( 164, "25C9" );// ◉
        symbolCodes.put( 165, "25CE" );// ◎
        // 167 repeats the value stored for 160, so both codes produce the identical reference.
        symbolCodes.put( 167, "25AA" );// ▪
        symbolCodes.put( 168, "25FB" );// ◻
        symbolCodes.put( 170, "2726" );// ✦
        symbolCodes.put( 171, "2605" );// ★
        symbolCodes.put( 172, "2736" );// ✶
        symbolCodes.put( 173, "2734" );// ✴
        symbolCodes.put( 174, "2739" );// ✹
        symbolCodes.put( 175, "2735" );// ✵
        symbolCodes.put( 177, "2316" );// ⌖
        symbolCodes.put( 178, "27E1" );// ⟡
        symbolCodes.put( 179, "2311" );// ⌑
        symbolCodes.put( 181, "272A" );// ✪
        symbolCodes.put( 182, "2730" );// ✰
        // Codes 183 to 194 map to the twelve consecutive code points 1F550 through 1F55B, one key
        // per step.
        symbolCodes.put( 183, "1F550" );// 🕐
        symbolCodes.put( 184, "1F551" );// 🕑
        symbolCodes.put( 185, "1F552" );// 🕒
        symbolCodes.put( 186, "1F553" );// 🕓
        symbolCodes.put( 187, "1F554" );// 🕔
        symbolCodes.put( 188, "1F555" );// 🕕
        symbolCodes.put( 189, "1F556" );// 🕖
        symbolCodes.put( 190, "1F557" );// 🕗
        symbolCodes.put( 191, "1F558" );// 🕘
        symbolCodes.put( 192, "1F559" );// 🕙
        symbolCodes.put( 193, "1F55A" );// 🕚
        symbolCodes.put( 194, "1F55B" );// 🕛
        // No entries exist for codes 195 to 212, nor for several codes between 215 and 238.
        symbolCodes.put( 213, "232B" );// ⌫
        symbolCodes.put( 214, "2326" );// ⌦
        symbolCodes.put( 216, "27A2" );// ➢
        symbolCodes.put( 220, "27B2" );// ➲
        symbolCodes.put( 232, "2794" );// ➔
        symbolCodes.put( 239, "21E6" );// ⇦
        symbolCodes.put( 240, "21E8" );// ⇨
        symbolCodes.put( 241, "21E7" );// ⇧
        symbolCodes.put( 242, "21E9" );// ⇩
        symbolCodes.put( 243, "2B04" );// ⬄
        symbolCodes.put( 244, "21F3" );// ⇳
        symbolCodes.put( 245, "2B00" );// ⬀
        symbolCodes.put( 246, "2B01" );// ⬁
        symbolCodes.put( 247, "2B03" );// ⬃
        symbolCodes.put( 248, "2B02" );// ⬂
        symbolCodes.put( 249, "25AD" );// ▭
        symbolCodes.put( 250, "25AB" );// ▫
        symbolCodes.put( 251, "2717" );// ✗
        symbolCodes.put( 252, "2713" );// ✓
        symbolCodes.put( 253, "2612" );// ☒
        // 254 is the highest mapped code; 255 and every larger value return null.
        symbolCodes.put( 254, "2611" );// ☑
    }

    /**
     * Return the symbol reference for a certain character ID
     * 
     * @param index
     *            the ID of the character
     * @return the hexadecimal character reference, or null if the character is not mapped
     */
    public static String toHtmlEntity( Integer index ) {
        // The lookup matches by Integer equality rather than identity, so any boxed value of a
        // mapped code finds its entry. A null index finds nothing because no null key is ever
        // stored, and the method then returns null.
        String str = symbolCodes.get( index );
        // Only mapped codes are wrapped; the table holds the digits alone, so the prefix and the
        // closing semicolon are added here.
        if( str != null ) {
            // For example, 33 becomes "&#x270F;".
            str = "&#x" + str + ";";
        }
        // Returns either the full reference, such as "&#x2713;" for 252, or null for an unmapped
        // code. The reference contains only ASCII hex digits and the reference delimiters, so it
        // needs no further escaping when written into HTML.
        return str;
    }
}
