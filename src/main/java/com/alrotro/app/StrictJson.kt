/*
 * Checks that a string holds exactly one well-formed JSON value without building any result,
 * throwing IllegalArgumentException at the first problem. validate caps the length, then a
 * recursive-descent Parser moves a single shared cursor, pos, through the text. Each grammar
 * method consumes its own token and advances pos, and parse then requires that only whitespace
 * remains. Beyond standard JSON, it also rejects duplicate object keys and nesting deeper than 32
 * levels.
 */
package com.alrotro.app

object StrictJson {
    fun validate(text: String) {
        require(text.length <= 1_000_000) { "JSON 过大" }
        Parser(text).parse()
    }

    private class Parser(val text: String) {
        var pos = 0
        /**
         * The final position check rejects trailing data, so "{} x" fails even though "{}" is
         * valid.
         */
        fun parse() { value(0); whitespace(); require(pos == text.length) { "JSON 包含额外内容" } }

        fun value(depth: Int) {
            // The top-level value is depth 0 and each container adds 1, which bounds how deep the
            // recursion can go.
            require(depth <= 32) { "JSON 嵌套过深" }
            whitespace(); require(pos < text.length) { "JSON 不完整" }
            when (text[pos]) {
                '{' -> {
                    pos++; val keys = HashSet<String>()
                    if (take('}')) return
                    do { val key = string(); require(keys.add(key)) { "JSON 字段重复" }; need(':'); value(depth + 1) } while (take(','))
                    need('}')
                }
                '[' -> {
                    pos++
                    if (take(']')) return
                    do value(depth + 1) while (take(','))
                    need(']')
                }
                '"' -> string()
                't', 'f', 'n' -> {
                    // The first letter selects the only literal that could match, and startsWith
                    // confirms the whole word, so "nul" fails.
                    val word = when (text[pos]) { 't' -> "true"; 'f' -> "false"; else -> "null" }
                    require(text.startsWith(word, pos)) { "JSON 常量无效" }; pos += word.length
                }
                else -> {
                    // find can match further along the text, so the match is also required to
                    // begin at pos. For "01", only "0" is consumed, and the leftover "1" then
                    // fails.
                    val match = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").find(text, pos)
                    require(match != null && match.range.first == pos) { "JSON 值无效" }
                    pos += match.value.length
                }
            }
        }

        fun string(): String {
            need('"'); val result = StringBuilder()
            while (pos < text.length) {
                val c = text[pos++]
                if (c == '"') return result.toString()
                // Raw characters below U+0020 must appear escaped inside strings.
                require(c >= ' ') { "JSON 字符串含控制字符" }
                if (c != '\\') { result.append(c); continue }
                require(pos < text.length) { "JSON 字符串不完整" }
                when (val esc = text[pos++]) {
                    '"', '\\', '/' -> result.append(esc)
                    'b' -> result.append('\b')
                    'f' -> result.append('\u000C')
                    'n' -> result.append('\n')
                    'r' -> result.append('\r')
                    't' -> result.append('\t')
                    'u' -> { require(pos + 4 <= text.length); val hex = text.substring(pos, pos + 4); require(hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) { "无效 Unicode 转义" }; result.append(hex.toInt(16).toChar()); pos += 4 }
                    else -> throw IllegalArgumentException("无效 JSON 转义")
                }
            }
            throw IllegalArgumentException("JSON 字符串不完整")
        }

        fun whitespace() { while (pos < text.length && text[pos] in " \t\r\n") pos++ }
        /**
         * take skips whitespace itself, so callers never skip whitespace before punctuation.
         */
        fun take(c: Char): Boolean { whitespace(); if (pos < text.length && text[pos] == c) { pos++; return true }; return false }
        fun need(c: Char) { require(take(c)) { "JSON 格式错误（位置 $pos）" } }
    }
}
