/*
 * Six log entry kinds, each holding one fixed label string.
 */
package app.beldevex.log

enum class LogKind(val label: String) {
    PASS("申报"), DONE("真做了"), SURRENDER("投降"),
    ABANDON("直接关"), REJECT("驳回"), BYPASS("绕过")
}
