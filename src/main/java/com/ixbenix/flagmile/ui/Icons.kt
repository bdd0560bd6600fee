/*
 * Holds icon shapes as inner SVG markup on a 24×24 grid, passed as svgBody to LineIcon, which
 * parses circle, rect and path elements into one stroked path. Each element must be self-closing
 * with double-quoted attributes and no slash inside its attributes, because the parser's regex
 * stops at the first slash.
 */
package com.ixbenix.flagmile.ui

object Icons {
    val user = """<circle cx="12" cy="8" r="3.75"/><path d="M4.75 20a7.25 7.25 0 0 1 14.5 0"/>"""
    /**
     * The parser throws if a rect lacks x, y, width or height; rx is optional and defaults to
     * zero.
     */
    val mic = """<rect x="9" y="2.75" width="6" height="11.5" rx="3"/><path d="M5.5 11.25a6.5 6.5 0 0 0 13 0M12 17.75v3.5"/>"""
    val chevron = """<path d="M6 9.5l6 6 6-6"/>"""
    val download = """<path d="M12 3.75v11M7.25 10.25 12 15l4.75-4.75M4.75 20h14.5"/>"""
    val bell = """<path d="M6 16.5v-5.25a6 6 0 0 1 12 0v5.25l1.5 2H4.5z"/><path d="M10 20.75a2 2 0 0 0 4 0"/>"""
    val sensors = """<circle cx="12" cy="12" r="2.25"/><path d="M7.75 7.75a6 6 0 0 0 0 8.5M16.25 7.75a6 6 0 0 1 0 8.5M5 5a9.9 9.9 0 0 0 0 14M19 5a9.9 9.9 0 0 1 0 14"/>"""
    val globe = """<circle cx="12" cy="12" r="8.75"/><path d="M3.25 12h17.5M12 3.25c2.3 2.45 3.5 5.4 3.5 8.75s-1.2 6.3-3.5 8.75c-2.3-2.45-3.5-5.4-3.5-8.75s1.2-6.3 3.5-8.75z"/>"""
    val sun = """<circle cx="12" cy="12" r="3.75"/><path d="M12 2.75v2M12 19.25v2M2.75 12h2M19.25 12h2M5.45 5.45l1.4 1.4M17.15 17.15l1.4 1.4M5.45 18.55l1.4-1.4M17.15 6.85l1.4-1.4"/>"""
}
