package app.beldevex.data

/**
 * 关系角色：决定大模型以什么身份、什么口吻接话。
 */
data class Role(
    val id: String,
    val label: String,
    /** 一句话描述这个角色 */
    val note: String,
    /** 语气标签 */
    val trait: String,
    val prompt: String,
)
