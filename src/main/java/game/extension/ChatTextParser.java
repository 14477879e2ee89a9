/*
 * Turns chat text into a two-item script list: a message string, then a list of link targets.
 * parseChatText splits the text into lines and runs each line through convertUrlTags with one
 * shared link vector. It joins the results with $N. Because the vector is shared, link markers are
 * numbered in order across all lines.
 */
package game.extension;

import common.ScriptObj;

import core.ObjVector;

/** Converts text with [url] tags into script markup and a list of link targets. */
public class ChatTextParser {
    /**
     * Strips simple HTML tags and replaces each [url=target]text[/url] with
     * $Enn$C29text$C28$Enn, appending the target to links.
     */
    private static String convertUrlTags(ObjVector links, String text) {
        if (links == null || text == null) return "";
        if (text.length() == 0) return "";

        text = text.replaceAll("<br/>", "");
        text = text.replaceAll("</br>", "");
        text = text.replaceAll("<b>", "");
        text = text.replaceAll("</b>", "");

        String result = text;
        int cursor = 0;
        while (true) {
            if (cursor >= text.length()) break;

            int beginTag = text.indexOf("[url=", cursor);
            if (beginTag == -1) break;

            int beginClose = text.indexOf("]", beginTag);
            if (beginClose == -1) break;

            int endTag = text.indexOf("[/url]", beginClose);
            if (endTag == -1) break;

            // Offset 5 skips the five characters of "[url=", and the target runs up to the first
            // ]. For "[url=a]hi[/url]", the target is a and the link text is hi.
            String url = text.substring(beginTag + 5, beginClose);
            String linkText = text.substring(beginClose + 1, endTag);

            // The marker number is the link's index before it is appended. With three links
            // already stored it is $E03, and from 100 on it grows to three digits.
            String replacement = String.format("$E%02d", new Object[]{links.size()});
            String converted =
                    text.substring(0, beginTag)
                            + replacement
                            + "$C29" + linkText
                            + "$C28" + replacement;
            // Adding 6 skips the six characters of [/url]. With an empty vector, "[url=a]hi[/url]
            // x" becomes "$E00$C29hi$C28$E00 x".
            result = converted + text.substring(endTag + 6);

            // Later searches run on the rewritten text, and the cursor sits after the inserted
            // markers, so converted text is never scanned again.
            text = result;
            // continue scanning right after the converted link
            cursor = converted.length();
            links.append(new ScriptObj(url));
        }

        return result;
    }

    /** parse chat text. */
    public static ScriptObj parseChatText(String text) {
        ObjVector result = new ObjVector(2);
        ScriptObj message = new ScriptObj();
        ObjVector linkList = new ObjVector();
        ScriptObj link = new ScriptObj(linkList);

        if (text != null && text.length() != 0) {
            try {
                // The pattern matches a bare LF or a CRLF, so CRLF line ends split cleanly.
                // Trailing empty lines are dropped by split, and a lone CR stays inside its line.
                String[] lines = text.split("\n|\r\n");
                StringBuilder builder = new StringBuilder(512);
                int index = 0;
                for (String line : lines) {
                    String converted = convertUrlTags(linkList, line);
                    builder.append(converted);
                    index++;
                    if (index < lines.length) builder.append("$N");
                }
                message.setStr(builder.toString());
            } catch (Exception e) {
                // On any failure the raw, unconverted text is kept with one trailing $N.
                message.setStr(text + "$N");
                e.printStackTrace(System.err);
            }
        } else {
            // Null or empty text gives a message of just $N and an empty link list.
            message.setStr("$N");
        }

        result.append(message);
        result.append(link);
        return new ScriptObj(result);
    }

    public static void runDemo(String[] args) {
        String demoText =
                "[url=http://www.baidu.com]親愛的玩家[/url]，\r\n\r\n"
                        + "本周四更新版本后，針對挂機寶箱掉率變低的問題，我們收到了不少玩家的反饋與咨詢，這裏解釋下出現這個"
                        + "情況的原因。\r\n\r\n挂機寶箱的產出，正常情況下無論是在綫還是離綫均為1小時3個，若購買月卡或終生卡則掉"
                        + "落會有加成。但我們發現在有加成的情況下，且為在綫挂機時，寶箱的掉落會有產出過多的BUG。\r\n\r\n由於此B"
                        + "UG，導致課金玩家和一直在綫的玩家掉落的寶箱高於設定的數量，對於非課金玩家來說不公平是一方面，有的玩家"
                        + "爲了拿更多的獎勵一直辛苦地在綫也違背了我們放置游戲設計的初衷。因此，爲了游戲的公平性和良好的生態，我們"
                        + "修正了這個BUG。\r\n\r\n但由於更新前後的寶箱數量有一定的差異，使各位玩家的落差感較大，爲了能讓大家都有一個"
                        + "良好的體驗，目前我們已上調了挂機寶箱的產出。\r\n\r\n同時，針對這期間各位玩家損失的挂機寶箱已補償在郵件下方，請儘快"
                        + "查收！\r\n感謝各位玩家的理解與建議，希望大家繼續支持《戰姬兵器》。\r\n\r\n"
                        + "[url=http://wap.baidu.com]《戰姬兵器》官方運營團隊[/url]";

        System.out.println(demoText);
        ScriptObj parsed = parseChatText(demoText);
        System.out.println(parsed.toString());
        // %x prints the negative int as its 32-bit two's-complement hex. 3729020770 equals 2^32
        // minus 565946526, so this line and the last one print the same digits.
        System.out.println(String.format("%x", new Object[]{Integer.valueOf(-565946526)}));
        Long value = Long.valueOf(-565946526L);
        System.out.println(Long.toHexString(new Long(3729020770L).longValue()));
    }
}
