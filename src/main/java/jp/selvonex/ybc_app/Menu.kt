/*
 * Defines a fixed list of menu entries, each pairing a display name, a page URL, a host key and an
 * icon name, and maps a host key back to its position in the menu order. all() builds the ordered
 * array anew on every call, with two extra entries at the ends that reuse the PRESENT and TOP URLs
 * under their own hosts. Positions returned by indexOf therefore count within that padded array.
 */
package jp.selvonex.ybc_app

class Menu(val name: String, val url: String, val host: String, val icon: String) {
    companion object {
        val TOP = Menu("トップ", "https://www.station-portal.example/view/tab/top.html","top","menu_01")
        val NEWS = Menu("ニュース", "https://www.station-portal.example/view/tab/news.html","news","menu_02")
        val WEATHER = Menu("天気", "https://www.station-portal.example/view/tab/weather.html","weather","menu_03")
        val TV = Menu("テレビ", "https://www.station-portal.example/view/tab/tv.html","tv","menu_04")
        val RADIO = Menu("ラジオ", "https://www.station-portal.example/view/tab/radio.html","radio","menu_05")
        val ANNOUNCER = Menu("アナウンサー", "https://www.station-portal.example/view/tab/ana.html","announcer","menu_06")
        val EVENT = Menu("イベント", "https://www.station-portal.example/view/tab/event.html","event","menu_07")
        val TOPICS = Menu("トピックス", "https://www.station-portal.example/view/tab/topics.html","topics","menu_08")
        val MOVIE = Menu("SNS・動画", "https://www.station-portal.example/view/tab/movie.html","movie","menu_09")
        val POST = Menu("投稿・情報提供", "https://www.station-portal.example/view/tab/apply.html","post","menu_10")
        val PRESENT = Menu("プレゼント", "https://www.station-portal.example/view/tab/present.html","present","menu_11")
        /**
         * DUMMY1 and DUMMY2 copy PRESENT and TOP but carry distinct host values, so a host lookup
         * can tell them apart from the real entries.
         */
        val DUMMY1 = Menu("プレゼント",PRESENT.url,"presentleft","menu_11")
        val DUMMY2 = Menu("トップ",TOP.url,"topright","menu_01")

        fun all() = arrayOf(DUMMY1, TOP, NEWS, WEATHER, TV, RADIO, ANNOUNCER, EVENT, TOPICS, MOVIE, POST, PRESENT, DUMMY2)

        /**
         * Linear search by host that returns the first match. For example, "top" gives 1 because
         * DUMMY1 sits at 0, and an unknown host gives -1.
         */
        fun indexOf(host: String): Int {
            for (i in 0 until all().size) {
                if (all()[i].host == host) {
                    return i
                }
            }
            return -1
        }
    }
}
