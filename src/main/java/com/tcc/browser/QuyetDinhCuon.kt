package com.tcc.browser

import kotlin.math.abs
import kotlin.math.max

/**
 * Logic đối xứng: thanh trên/dưới CÙNG ẩn hay CÙNG hiện theo chiều cuộn — suy từ 1 nguồn.
 * Thuần logic (không Android).
 */
enum class QuyetDinhCuon { AN, HIEN, KE_NGUYEN;
    companion object {
        /**
         * @param dy chênh cuộn (>0 = cuộn xuống nội dung)
         * @param dangKeo đang kéo tay chạm trang
         * @param y vị trí cuộn hiện tại
         * @param nguong ngưỡng |dy| bỏ qua (coi như giữ nguyên)
         */
        fun tinh(dy: Float, dangKeo: Boolean, y: Float, caoNoiDung: Float, caoKhung: Float, nguong: Float = 24f): QuyetDinhCuon {
            if (!dangKeo) return KE_NGUYEN
            // chỉ quyết định khi ở giữa trang: KHÔNG ở đỉnh (y>0) và chưa tới đáy (y<cuonToiDa);
            // ở đỉnh hay đáy, hoặc cuộn nhỏ (|dy|≤nguong) → giữ nguyên.
            val cuonToiDa = max(0f, caoNoiDung - caoKhung)
            val oGiua = y > 0f && y < cuonToiDa
            if (!oGiua || abs(dy) <= nguong) return KE_NGUYEN
            return if (dy > 0f) AN else HIEN
        }

        /** Cử chỉ kéo xuống ở ĐẦU trang: true khi trang ở đỉnh (yTrang<=0) và kéo xuống vượt ngưỡng.
         *  Logic thuần, không phụ thuộc WebView. */
        fun keoDauTrang(yTrang: Int, keoXuong: Float, nguong: Float): Boolean =
                yTrang <= 0 && keoXuong > nguong
    }
}
