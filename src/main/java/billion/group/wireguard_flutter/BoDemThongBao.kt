package billion.group.wireguard_flutter

/** Remembers the last posted status notification to tell what a new one needs. */
class BoDemThongBao {
    enum class KetQua { BO_QUA, DUNG_LAI, CAP_NHAT_CHU }

    private var tieuDeCuoi: String? = null
    private var noiDungCuoi: String? = null

    /** Same text: nothing to post; a new title (or none posted yet): a new builder; else the text only. */
    @Synchronized
    fun xet(tieuDe: String, noiDung: String): KetQua {
        val kq = when {
            tieuDe != tieuDeCuoi -> KetQua.DUNG_LAI
            noiDung == noiDungCuoi -> KetQua.BO_QUA
            else -> KetQua.CAP_NHAT_CHU
        }
        tieuDeCuoi = tieuDe
        noiDungCuoi = noiDung
        return kq
    }

    @Synchronized
    fun xoa() {
        tieuDeCuoi = null
        noiDungCuoi = null
    }
}
