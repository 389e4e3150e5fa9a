/*
 * Normalizes action names that were renamed and holds a fixed, ordered catalogue of poems that can
 * be looked up by title. normAction maps an old action string to its current one in a single
 * lookup; Poems.ACTION and ACTION_OLD are the two names the poem action has had, and they match
 * one entry of that rename table. Poems.all is built once when Poems is first used. The list order
 * is part of its contract, so a list position found by title stays valid only while entries are
 * not inserted, removed or reordered.
 */
package app.beldevex.poem

// Old action names mapped to their current names
private val RENAMED_ACTIONS = mapOf(
    "学一篇古诗" to "学古诗",
    "看两页书" to "看书",
    "背 5 个单词" to "背单词",
    "做专注训练" to "舒尔特方格",
)

/**
 * Looks up the exact string in RENAMED_ACTIONS and falls back to the input, so unknown or
 * already-current names pass through unchanged: "看两页书" gives "看书", while "看书" and "学古诗" come back
 * as they are. Matching is exact, with no trimming, so "看两页书 " (with a trailing space) is not
 * renamed. Only one step is applied, but no current name in the table is also an old name, so
 * calling this twice gives the same result as calling it once. The same holds for any entry added
 * later only if its new name is not itself a key.
 */
fun normAction(action: String): String = RENAMED_ACTIONS[action] ?: action

/** 固定顺序的古诗列表。 */
object Poems {

    /**
     * Equal to the value that RENAMED_ACTIONS gives for ACTION_OLD, so normAction(ACTION_OLD)
     * returns this string. Being const, it can be used in when branches and annotations. Editing
     * it without editing the map entry breaks that equality.
     */
    const val ACTION = "学古诗"
    /**
     * The same string as a key in RENAMED_ACTIONS; the two must change together, or stored records
     * with the old name will no longer normalize to ACTION.
     */
    const val ACTION_OLD = "学一篇古诗"

    /** 收录顺序固定。 */
    val all: List<Poem> = listOf(
        Poem(
            "静夜思", "唐 · 李白",
            lines = listOf("床前明月光，疑是地上霜。", "举头望明月，低头思故乡。"),
            translation = "明亮的月光洒在床前，好像地上结了一层白霜。抬起头看那轮明月，低下头就想起了远方的家。",
            gloss = "二十个字，写完了「看见」到「想起」的全部过程。",
        ),
        Poem(
            "登鹳雀楼", "唐 · 王之涣",
            lines = listOf("白日依山尽，黄河入海流。", "欲穷千里目，更上一层楼。"),
            translation = "太阳靠着山慢慢落下，黄河向着大海奔流。要想看得更远，就再上一层楼。",
            gloss = "想看得更远只有一条路：往上走。没有第二条。",
        ),
        Poem(
            "春晓", "唐 · 孟浩然",
            lines = listOf("春眠不觉晓，处处闻啼鸟。", "夜来风雨声，花落知多少。"),
            translation = "春天睡得沉，不知不觉天就亮了，醒来四处都是鸟叫。想起夜里的风雨声，不知道打落了多少花。",
            gloss = "最好的三个字是「知多少」—— 他并不知道，也不打算起床去看。",
        ),
        Poem(
            "江雪", "唐 · 柳宗元",
            lines = listOf("千山鸟飞绝，万径人踪灭。", "孤舟蓑笠翁，独钓寒江雪。"),
            translation = "所有山上的鸟都飞尽了，所有小路上都没有脚印。只剩一条小船、一个披蓑衣戴斗笠的老人，独自在寒冷的江雪里钓鱼。",
            gloss = "先把整个世界清空，最后才放进一个人。孤独是这么写的。"
        ),

        Poem(
            "悯农（其二）", "唐 · 李绅",
            lines = listOf("锄禾日当午，汗滴禾下土。", "谁知盘中餐，粒粒皆辛苦。"),
            translation = "正午太阳最毒的时候还在锄地，汗水一滴滴落进土里。谁知道碗里的饭，每一粒都来得这么辛苦。",
            gloss = "最后两句不是感慨，是质问。",
        ),
        Poem(
            "相思", "唐 · 王维",
            lines = listOf("红豆生南国，春来发几枝。", "愿君多采撷，此物最相思。"),
            translation = "红豆生长在南方，春天来了会发几枝新芽。希望你多采一些，这东西最能寄托思念。",
            gloss = "通篇没说自己想谁，只让你多采一点。",
        ),
        Poem(
            "鹿柴", "唐 · 王维",
            lines = listOf("空山不见人，但闻人语响。", "返景入深林，复照青苔上。"),
            translation = "空山里看不见人，只听见有人说话的声音。夕阳的余光斜进密林，又照在青苔上。",
            gloss = "先写没有，再写一点：声音、余光。安静是这么写出来的。",
        ),
        Poem(
            "竹里馆", "唐 · 王维",
            lines = listOf("独坐幽篁里，弹琴复长啸。", "深林人不知，明月来相照。"),
            translation = "独自坐在幽深的竹林里，弹一会儿琴，又长长地啸一声。林子太深没人知道，只有明月来照着我。",
            gloss = "没人看的时候还在做，才叫自处。",
        ),
        Poem(
            "早发白帝城", "唐 · 李白",
            lines = listOf("朝辞白帝彩云间，千里江陵一日还。", "两岸猿声啼不住，轻舟已过万重山。"),
            translation = "清晨告别彩云间的白帝城，千里之外的江陵一天就到了。两岸猿声还在耳边不停，轻快的小船已经穿过了万重山。",
            gloss = "最后一句是速度：声音还没停，船已经没影了。",
        ),
        Poem(
            "望庐山瀑布", "唐 · 李白",
            lines = listOf("日照香炉生紫烟，遥看瀑布挂前川。", "飞流直下三千尺，疑是银河落九天。"),
            translation = "阳光照着香炉峰升起紫色云烟，远看瀑布像挂在山前的河。水流飞泻直下三千尺，让人疑心是银河从天上落了下来。",
            gloss = "「挂」字最好：一条流动的水，被他写成了静止的画。",
        ),
        Poem(
            "黄鹤楼送孟浩然之广陵", "唐 · 李白",
            lines = listOf("故人西辞黄鹤楼，烟花三月下扬州。", "孤帆远影碧空尽，唯见长江天际流。"),
            translation = "老朋友在黄鹤楼跟我告别，在柳絮如烟的三月去扬州。孤帆的影子消失在碧空尽头，只剩下长江向天边流去。",
            gloss = "人走了以后，他还站在原地看。看着的那段时间没人写，但全在诗里。",
        ),
        Poem(
            "绝句", "唐 · 杜甫",
            lines = listOf("两个黄鹂鸣翠柳，一行白鹭上青天。", "窗含西岭千秋雪，门泊东吴万里船。"),
            translation = "两只黄鹂在翠绿的柳枝上叫，一行白鹭飞上青天。窗口框着西岭上千年的积雪，门外停着要开往东吴的万里船。",
            gloss = "「窗含」两个字，把一扇窗变成了画框。",
        ),
        Poem(
            "山行", "唐 · 杜牧",
            lines = listOf("远上寒山石径斜，白云生处有人家。", "停车坐爱枫林晚，霜叶红于二月花。"),
            translation = "一条石头小径远远伸向深秋的山上，白云升起的地方还有人家。停下车来是因为爱这傍晚的枫林，经霜的叶子比二月的花还红。",
            gloss = "他本来在赶路。停下来这件事本身，就是诗。",
        ),
        Poem(
            "清明", "唐 · 杜牧",
            lines = listOf("清明时节雨纷纷，路上行人欲断魂。", "借问酒家何处有，牧童遥指杏花村。"),
            translation = "清明时节细雨纷纷，路上赶路的人心情坏到极点。问一声哪里有酒家，牧童远远指向杏花深处的村子。",
            gloss = "整首诗都在找一个能歇脚的地方。",
        ),
        Poem(
            "回乡偶书", "唐 · 贺知章",
            lines = listOf("少小离家老大回，乡音无改鬓毛衰。", "儿童相见不相识，笑问客从何处来。"),
            translation = "年少时离家，年老才回来，口音没变，鬓发已经稀疏。村里的孩子见了我都不认识，笑着问：客人你从哪里来？",
            gloss = "最扎人的是那个「笑」字。孩子没有恶意，才更疼。",
        ),
        Poem(
            "咏柳", "唐 · 贺知章",
            lines = listOf("碧玉妆成一树高，万条垂下绿丝绦。", "不知细叶谁裁出，二月春风似剪刀。"),
            translation = "高高的柳树像碧玉妆饰而成，千万条枝条垂下如绿色丝带。不知道这些细叶是谁裁出来的 —— 二月的春风就像一把剪刀。",
            gloss = "把看不见的春风，写成了一把有刃的东西。",
        ),
        Poem(
            "凉州词", "唐 · 王之涣",
            lines = listOf("黄河远上白云间，一片孤城万仞山。", "羌笛何须怨杨柳，春风不度玉门关。"),
            translation = "黄河远远地伸向白云之间，一座孤城立在万仞高山之中。羌笛何必吹奏《折杨柳》来诉怨呢，春风本来就吹不到玉门关外。",
            gloss = "「春风不度」四个字，把地理写成了命运。",
        ),
        Poem(
            "出塞", "唐 · 王昌龄",
            lines = listOf("秦时明月汉时关，万里长征人未还。", "但使龙城飞将在，不教胡马度阴山。"),
            translation = "还是秦汉时的明月和边关，万里出征的人却没有回来。只要还有像李广那样的将军在，就不会让敌人的马越过阴山。",
            gloss = "第一句把两百年压进七个字里。",
        ),
        Poem(
            "芙蓉楼送辛渐", "唐 · 王昌龄",
            lines = listOf("寒雨连江夜入吴，平明送客楚山孤。", "洛阳亲友如相问，一片冰心在玉壶。"),
            translation = "寒雨连着江水在夜里落进吴地，天亮送走友人，只剩楚山孤立。洛阳的亲友如果问起我，就说我的心还像玉壶里的一片冰。",
            gloss = "被贬在外的人，托朋友带回去的不是平安，是一句自证。",
        ),
        Poem(
            "送元二使安西", "唐 · 王维",
            lines = listOf("渭城朝雨浥轻尘，客舍青青柳色新。", "劝君更尽一杯酒，西出阳关无故人。"),
            translation = "渭城清晨的细雨打湿了轻尘，客舍旁的柳色格外青新。请你再干一杯吧 —— 出了阳关往西，就再没有老朋友了。",
            gloss = "劝酒的理由只有一句：那边没人认识你。",
        ),
        Poem(
            "枫桥夜泊", "唐 · 张继",
            lines = listOf("月落乌啼霜满天，江枫渔火对愁眠。", "姑苏城外寒山寺，夜半钟声到客船。"),
            translation = "月亮落下，乌鸦啼叫，寒气满天；江边枫树和渔火对着一个睡不着的人。姑苏城外的寒山寺，半夜的钟声传到了客船上。",
            gloss = "整首诗只有一个动作：睡不着。剩下全是声音。",
        ),
        Poem(
            "游子吟", "唐 · 孟郊",
            lines = listOf("慈母手中线，游子身上衣。", "临行密密缝，意恐迟迟归。", "谁言寸草心，报得三春晖。"),
            translation = "慈母手里的针线，缝的是要出远门的孩子身上的衣服。临走前一针一线缝得又密又实，怕的是孩子很久才回来。谁能说小草那点心意，报答得了春天的阳光。",
            gloss = "「密密」两个字是整首诗最重的地方：她知道留不住，只能把衣服缝结实点。"
        ),
        Poem(
            "滁州西涧", "唐 · 韦应物",
            lines = listOf("独怜幽草涧边生，上有黄鹂深树鸣。", "春潮带雨晚来急，野渡无人舟自横。"),
            translation = "我偏爱涧边静静生长的野草，上面有黄鹂在深树里鸣叫。傍晚春潮夹着雨来得急，荒野渡口没有人，只有一条船自己横在水面。",
            gloss = "最后一句写的是「没人管」，也是一种自由。"
        ),
        Poem(
            "塞下曲", "唐 · 卢纶",
            lines = listOf("月黑雁飞高，单于夜遁逃。", "欲将轻骑逐，大雪满弓刀。"),
            translation = "月色昏黑，大雁惊飞，敌人的首领趁夜逃跑。正要带轻骑去追，大雪已经落满了弓和刀。",
            gloss = "全诗没有一个「冷」字，但读完会打寒战。"
        ),
        Poem(
            "秋思", "唐 · 张籍",
            lines = listOf("洛阳城里见秋风，欲作家书意万重。", "复恐匆匆说不尽，行人临发又开封。"),
            translation = "洛阳城里又起了秋风，想写一封家信，心里的事一层又一层。又怕写得匆忙说不完，捎信的人临出发了，又把信封拆开。"
            , gloss = "最好的是那个「又」字：这信他已经拆了不止一次。"
        ),
        Poem(
            "登幽州台歌", "唐 · 陈子昂",
            lines = listOf("前不见古人，后不见来者。", "念天地之悠悠，独怆然而涕下。"),
            translation = "往前看不见古代的贤人，往后看不见未来的来者。想到天地这样辽阔无穷，只有我一个人，禁不住悲从中来落下泪。",
            gloss = "他哭的不是自己，是「只有一个人」这件事。"
        ),

        Poem(
            "如梦令", "宋 · 李清照",
            lines = listOf("昨夜雨疏风骤，浓睡不消残酒。", "试问卷帘人，却道海棠依旧。", "知否，知否？应是绿肥红瘦。"),
            translation = "昨夜雨点稀疏，风却刮得急，睡得沉也没消掉隔夜的酒意。问正在卷帘子的侍女，她却说海棠还是老样子。知道吗，知道吗？应该是绿叶更肥、红花更瘦了。",
            gloss = "「绿肥红瘦」四个字，把看不见的凋谢写成了看得见的形状。"
        ),
        Poem(
            "丑奴儿 · 书博山道中壁", "宋 · 辛弃疾",
            lines = listOf("少年不识愁滋味，爱上层楼。", "爱上层楼，为赋新词强说愁。", "而今识尽愁滋味，欲说还休。", "欲说还休，却道天凉好个秋。"),
            translation = "年轻时不懂什么是愁，偏爱往高处爬。偏爱往高处爬，为了写一首新词硬说自己很愁。如今尝尽了愁的滋味，想说却停住了。想说却停住了，最后只说了一句：天凉了，好一个秋天。"
            ,gloss = "真正的愁，是话到嘴边改成了天气。"
        ),
    )

    /** 按标题精确查找下标，找不到返回 -1。 */
    fun indexOf(title: String): Int = all.indexOfFirst { it.title == title }

    /**
     * Returns the first poem whose title equals the trimmed argument, or null if there is none.
     * All titles in the list are distinct, so the first match is the only one. Unlike indexOf,
     * this trims surrounding whitespace, so " 静夜思 " is found here but gives -1 from indexOf.
     * Interior characters must still match exactly. For example, "悯农（其二）" needs its full-width
     * parentheses, and "丑奴儿 · 书博山道中壁" needs the spaces around its middle dot, because trim only
     * removes whitespace at the ends.
     */
    fun byTitle(title: String): Poem? = all.firstOrNull { it.title == title.trim() }
}
