/*
 * Holds the browser's user-facing texts in two fixed tables, one English and one Vietnamese, plus
 * one switch that says which table is read. Callers pass a dotted key such as "nut.quayLai" to t.
 * t reads the switch once, picks the matching table and returns the text stored under that key.
 * The tables are read-only maps that are never reassigned, so the switch is the only state that
 * changes after the object starts. The switch is volatile, so a language change made on one thread
 * reaches lookups made on another. Texts that contain brace tokens such as {host} or {n} come back
 * with the token still in them.
 */
package com.tcc.browser

/**
 * Texts shown to the user, in English and Vietnamese, looked up by key.
 * [Loi.t] returns the key itself when the current language has no text for it.
 */
object Loi {

    /**
     * These are the two languages the tables cover. t checks only for VI, so every other value
     * reads the English table. A new language therefore needs its own table and its own branch in
     * t; adding only an enum value would show English text for it.
     */
    enum class Ngu { EN, VI }
    @Volatile var ngu: Ngu = Ngu.EN

    /**
     * The fallback works within one table, not across tables. With ngu = VI, a key missing from VI
     * returns the raw key, not the English text. Example: with ngu = EN, t("the.moi") gives "New
     * tab"; with ngu = VI it gives "Thẻ mới"; t("the.khongCo") gives "the.khongCo" in either
     * language. t does not fill placeholders. Under EN, t("loi.moTa") returns "The page at {host}
     * did not load.", and the caller has to replace {host} itself.
     */
    fun t(khoa: String): String =
        (if (ngu == Ngu.VI) VI else EN)[khoa] ?: khoa

    /**
     * This is the English table, read whenever ngu is not VI. Keys are dotted strings whose prefix
     * groups related texts. Some values carry brace tokens such as {host}, {n}, {ten} or {tk},
     * which are left for the caller to fill. mapOf builds a read-only map that keeps insertion
     * order. When a key is listed more than once, it keeps the last pair, so changing only an
     * earlier copy of that key has no visible effect. Loi's initializer fills this table before
     * any outside code can reach t, so a lookup never sees it unset.
     */
    private val EN = mapOf(
        "nut.quayLai" to "Back",
        "nut.tienToi" to "Forward",
        "nut.taiLai" to "Reload",
        "nut.dungTai" to "Stop",
        "the.moi" to "New tab",
        "the.dong" to "Close tab",
        "diaChi.goiY" to "Search or enter address",
        "khien.chuThich" to "Ads and trackers blocked on this page",
        "trang.dangTai" to "Loading…",
        "loi.khongMoDuoc" to "Can't open this page",
        "loi.kiemMang" to "Check your connection and try again.",
        "caiDat.ten" to "Settings",
        "caiDat.ngonNgu" to "Language",
        "caiDat.chanQuangCao" to "Block ads and trackers",
        // background audio
        "phatNen.kenh" to "Background playback",
        "phatNen.tieuDe" to "Kestrel Browser is playing media",
        "phatNen.noiDung" to "Keeps playing when the screen is off. Tap to open.",
        // the menu and what each entry shows
        "menu.ten" to "Menu",
        "menu.dauTrang" to "Bookmarks",
        "menu.lichSu" to "History",
        "menu.caiDat" to "Settings",
        "menu.vi" to "Kestrel Wallet",
        "menu.themDauTrang" to "Bookmark this page",
        "menu.boDauTrang" to "Remove bookmark",
        "chung.dong" to "Close",
        "chung.trong" to "Nothing here yet",
        "chung.xoaHet" to "Clear all",
        "caiDat.trangChu" to "Homepage",
        "caiDat.veBan" to "About",
        "caiDat.daChan" to "Blocked so far",
        "lichSu.xoa" to "Clear browsing history",
        // saved passwords
        "matKhau.ten" to "Saved passwords",
        "matKhau.hien" to "Show",
        "matKhau.an" to "Hide",
        "matKhau.xoa" to "Delete",
        "matKhau.xoaHet" to "Delete all saved passwords",
        "matKhau.khongDung" to "This device has no usable keystore, so passwords are not saved. Nothing is written unencrypted.",
        "matKhau.chiODay" to "Passwords are shown only here, one row at a time, and never sent to a web page.",
        "hoiLuu.tieuDe" to "Save this password?",
        "hoiLuu.luu" to "Save",
        "hoiLuu.thoi" to "Not now",
        "loi.thuLai" to "Try again",
        "loi.moTa" to "The page at {host} did not load.",
        "phapLy.chinhSach" to "Privacy policy",
        "phapLy.dieuKhoan" to "Terms",
        "caiDat.xoaDuLieu" to "Clear browsing data",
        "caiDat.xoaXong" to "Cleared",
        "caiDat.datTrangChu" to "Set current page as homepage",
        "quyen.tieuDe" to "{host} is asking for:",
        "quyen.camera" to "Camera",
        "quyen.micro" to "Microphone",
        "quyen.thongbao" to "Notifications",
        "chung.xoa" to "Delete",
        "caiDat.chonNgonNgu" to "Choose language",
        "dien.moi" to "Fill the saved password for {tk}?",
        "dien.nut" to "Fill",
        "dien.xong" to "Filled — check it before signing in",
        // downloads
        "taiVe.xong" to "Saved to Downloads: {ten}",
        "taiVe.canQuyen" to "Without storage access this device cannot save downloads",
        "matKhau.xoaHoi" to "This cannot be undone.",
        "hop.linkHong" to "Paste a full meeting link starting with https://",
        "matKhau.xoaHoi" to "This cannot be undone.",
        "hop.linkHong" to "Paste a full meeting link starting with https://",
        "lichSu.goiY" to "Pages you visit will show up here",
        "dauTrang.daThem" to "Bookmarked", "dauTrang.daBo" to "Bookmark removed",
        "dauTrang.hong" to "Nothing to bookmark yet",
        "dauTrang.xoaHet" to "Remove all bookmarks",
        "dauTrang.goiY" to "Open a page, then tap the star in this menu",
        "caiDat.nhomDuyet" to "Browsing", "caiDat.nhomRieng" to "Privacy",
        "caiDat.nhomApp" to "App", "caiDat.chanBat" to "Ad blocking is on",
        "caiDat.chanTat" to "Ad blocking is off",
        "caiDat.trangChuXong" to "Homepage set to this page",
        "caiDat.trangChuHong" to "Open a page first",
        "caiDat.xoaHoi" to "History, cookies and granted permissions will be deleted. You will be signed out of websites. Saved passwords and bookmarks are kept.",
        "thongBao.giaiThich" to "Each notification shows the site name. You can turn this off later under Site permissions.",
        "thongBao.kenh" to "Website notifications",
        "dayTin.kenh" to "Kestrel account notifications",
        "thongBao.heDieuHanhChan" to "Notifications are turned off for Kestrel Browser in Android settings",
        "quyen.cho" to "Allow selected",
        "quyen.ten" to "Site permissions",
        "khoa.tieuDe" to "Confirm it's you",
        "chonTep.tieuDe" to "Choose a file to upload",
        "mk.chuaDatKhoa" to "Set a screen lock (PIN, pattern or fingerprint) to use the password vault. Android will not create a protected key without one.",
        "mk.khoaDaHuy" to "The screen lock changed, so Android destroyed the key that protected these passwords. They cannot be recovered — not by anyone, including this app. Remove them and start again.",
        "mk.canXacThuc" to "Not confirmed — nothing was saved or shown.",
        "mk.conCu" to "{n} password(s) still use the old protection. Upgrade them so Android enforces unlocking, not just this app.",
        "mk.nangCap" to "Upgrade protection",
        "mk.daNangCap" to "Upgraded {n} password(s).",
        "mk.matNeuGoKhoa" to "If you remove the screen lock, saved passwords are lost for good.",
        "taiVe.tieuDe" to "Download this file?",
        "taiVe.tuTrang" to "From",
        "taiVe.co" to "Size",
        "taiVe.chuaBietCo" to "unknown",
        "taiVe.tai" to "Download",
        "taiVe.thoi" to "Cancel",
        "taiVe.dangTai" to "Downloading {ten} — it will appear in your Downloads folder.",
        "taiVe.hong" to "Could not start the download.",
        "taiVe.chuaLamDuoc" to "This file is built by the page itself (blob/data), which Kestrel Browser cannot save yet.",
        "mang.khongAnToan" to "Not secure — this page is sent over plain HTTP. Anyone on the same network can read or change it. Do not type passwords here.",
        "khoa.moTa" to "Unlock to reveal the saved password.",
        "khoa.truot" to "Not confirmed — password stays hidden.",
        "khoa.khongCoKhoa" to "This device has no screen lock, so there is nothing to ask for before revealing a password. Anyone holding this phone can read them.",
        "quyen.trong" to "No site has been granted anything.",
        "quyen.giaiThich" to "Only what you allowed is listed. A denial is never remembered — you would get silence instead of a prompt, and think the site was broken.",
        "quyen.thuHoi" to "Revoke", "quyen.thuHoiHet" to "Revoke everything",
        "quyen.conHeDieuHanh" to "Revoking here stops sites from using it. Android's own permission for Kestrel Browser stays granted — turn that off in Android Settings.",
        "quyen.khong" to "Deny",
        "hop.ten" to "Meeting", "hop.link" to "Paste meeting link", "hop.vao" to "Join",
        "vi.ten" to "Kestrel Wallet",
        "anDanh.mo" to "Open a private tab",
        "anDanh.dong" to "Close private tab",
        "anDanh.tieuDe" to "Private tab",
        "anDanh.giaiThich" to "Closing this tab throws away its history, cookies and any permission you granted while it was open. Saved passwords are not offered or used here.",
        "anDanh.thoat" to "Close private tab and lose everything in it?",
        "thanh.veTrangChu" to "Home", "thanh.thoi" to "Cancel",
        "thanh.moTrang" to "Open {ten}",
        // tabs
        "the.ten" to "Tabs",
        "the.soThe" to "{n} open tabs",
        // downloads list, history
        "menu.taiVe" to "Downloads",
        "taiVe.khongMo" to "Couldn't open the downloads list",
        "lichSu.hoiXoa" to "Clear all browsing history and site icons?",
        "lichSu.xoaThat" to "Clear",
        // voice input
        "noi.batDau" to "Speak", "noi.dangNghe" to "Listening…",
        "noi.khongCoTrenMay" to "Voice input is off: this device can't recognise speech on the device itself",
        "noi.chuaCapQuyen" to "Microphone access not granted",
        "noi.khongNghe" to "Didn't catch that — try again",
    )

    /**
     * This is the Vietnamese table, consulted only when ngu is VI. A key added to EN but not here
     * shows up as the raw key for Vietnamese users, because t does not fall back to English. Brace
     * tokens have to match EN token for token. For example, a caller that fills {tk} in the result
     * of t("dien.moi") works in both languages only because both texts carry {tk}. The same
     * last-pair rule for repeated keys applies here as in EN.
     */
    private val VI = mapOf(
        "nut.quayLai" to "Quay lại",
        "nut.tienToi" to "Tiến tới",
        "nut.taiLai" to "Tải lại",
        "nut.dungTai" to "Dừng tải",
        "the.moi" to "Thẻ mới",
        "the.dong" to "Đóng thẻ",
        "diaChi.goiY" to "Gõ địa chỉ web hoặc từ khoá cần tìm",
        "khien.chuThich" to "Số quảng cáo và mã theo dõi đã chặn ở trang này",
        "trang.dangTai" to "Đang tải…",
        "loi.khongMoDuoc" to "Không mở được trang này",
        "loi.kiemMang" to "Kiểm tra kết nối rồi thử lại.",
        "caiDat.ten" to "Cài đặt",
        "caiDat.ngonNgu" to "Ngôn ngữ",
        "caiDat.chanQuangCao" to "Chặn quảng cáo và mã theo dõi",
        // background audio
        "phatNen.kenh" to "Phát nền",
        "phatNen.tieuDe" to "Kestrel Browser đang phát",
        "phatNen.noiDung" to "Vẫn phát khi tắt màn hình. Chạm để mở.",
        "menu.ten" to "Menu",
        "menu.dauTrang" to "Dấu trang",
        "menu.lichSu" to "Lịch sử",
        "menu.caiDat" to "Cài đặt",
        "menu.vi" to "Ví Kestrel",
        "menu.themDauTrang" to "Lưu dấu trang này",
        "menu.boDauTrang" to "Bỏ dấu trang",
        "chung.dong" to "Đóng",
        "chung.trong" to "Chưa có gì ở đây",
        "chung.xoaHet" to "Xoá hết",
        "caiDat.trangChu" to "Trang chủ",
        "caiDat.veBan" to "Về bản này",
        "caiDat.daChan" to "Đã chặn từ đầu",
        "lichSu.xoa" to "Xoá lịch sử duyệt web",
        "matKhau.ten" to "Mật khẩu đã lưu",
        "matKhau.hien" to "Hiện",
        "matKhau.an" to "Ẩn",
        "matKhau.xoa" to "Xoá",
        "matKhau.xoaHet" to "Xoá hết mật khẩu đã lưu",
        "matKhau.khongDung" to "Máy này không có kho khoá dùng được nên mật khẩu KHÔNG được lưu. Không có gì bị ghi ra dạng thường.",
        "matKhau.chiODay" to "Mật khẩu chỉ hiện ở đây, mỗi lần một dòng, và không bao giờ gửi sang trang web.",
        "hoiLuu.tieuDe" to "Lưu mật khẩu này?",
        "hoiLuu.luu" to "Lưu",
        "hoiLuu.thoi" to "Để sau",
        "loi.thuLai" to "Thử lại",
        "loi.moTa" to "Trang tại {host} không tải được.",
        "phapLy.chinhSach" to "Chính sách riêng tư",
        "phapLy.dieuKhoan" to "Điều khoản",
        "caiDat.xoaDuLieu" to "Xoá dữ liệu duyệt web",
        "caiDat.xoaXong" to "Đã xoá",
        "caiDat.datTrangChu" to "Đặt trang hiện tại làm trang chủ",
        "quyen.tieuDe" to "{host} đang xin:",
        "quyen.camera" to "Camera",
        "quyen.micro" to "Micro",
        "quyen.thongbao" to "Thông báo",
        "chung.xoa" to "Xoá",
        "caiDat.chonNgonNgu" to "Chọn ngôn ngữ",
        "dien.moi" to "Điền mật khẩu đã lưu của {tk}?",
        "dien.nut" to "Điền",
        "dien.xong" to "Đã điền — kiểm lại trước khi đăng nhập",
        // downloads
        "taiVe.xong" to "Đã lưu vào thư mục Tải về: {ten}",
        "taiVe.canQuyen" to "Không có quyền lưu trữ thì máy này không tải tệp về được",
        "matKhau.xoaHoi" to "Xoá rồi không lấy lại được.",
        "hop.linkHong" to "Hãy dán link họp đầy đủ, bắt đầu bằng https://",
        "matKhau.xoaHoi" to "Xoá rồi không lấy lại được.",
        "hop.linkHong" to "Hãy dán link họp đầy đủ, bắt đầu bằng https://",
        "lichSu.goiY" to "Trang bạn ghé sẽ hiện ở đây",
        "dauTrang.daThem" to "Đã lưu dấu trang", "dauTrang.daBo" to "Đã bỏ dấu trang",
        "dauTrang.hong" to "Chưa có trang nào để lưu",
        "dauTrang.xoaHet" to "Xoá hết dấu trang",
        "dauTrang.goiY" to "Mở một trang rồi bấm ngôi sao trong menu này",
        "caiDat.nhomDuyet" to "Duyệt web", "caiDat.nhomRieng" to "Riêng tư",
        "caiDat.nhomApp" to "Ứng dụng", "caiDat.chanBat" to "Đã bật chặn quảng cáo",
        "caiDat.chanTat" to "Đã tắt chặn quảng cáo",
        "caiDat.trangChuXong" to "Đã đặt trang này làm trang chủ",
        "caiDat.trangChuHong" to "Hãy mở một trang trước",
        "caiDat.xoaHoi" to "Sẽ xoá lịch sử, cookie và các quyền đã cấp. Bạn sẽ bị đăng xuất khỏi các trang. Mật khẩu đã lưu và dấu trang vẫn giữ.",
        "thongBao.giaiThich" to "Mỗi thông báo đều ghi tên trang. Bạn tắt được sau này trong Quyền của trang.",
        "thongBao.kenh" to "Thông báo từ trang web",
        "dayTin.kenh" to "Thông báo tài khoản Kestrel",
        "thongBao.heDieuHanhChan" to "Thông báo của Kestrel Browser đang bị tắt trong cài đặt Android",
        "quyen.cho" to "Cho những mục đã bật",
        "quyen.ten" to "Quyền đã cấp cho trang",
        "khoa.tieuDe" to "Xác nhận đúng là bạn",
        "chonTep.tieuDe" to "Chọn tệp để tải lên",
        "mk.chuaDatKhoa" to "Hãy đặt khoá màn hình (mã PIN, hình vẽ hoặc vân tay) để dùng kho mật khẩu. Chưa có khoá thì Android không tạo được khoá bảo vệ.",
        "mk.khoaDaHuy" to "Khoá màn hình đã thay đổi, nên Android đã huỷ khoá bảo vệ những mật khẩu này. Không ai lấy lại được — kể cả app này. Hãy xoá đi và lưu lại.",
        "mk.canXacThuc" to "Chưa xác nhận — không lưu và không hiện gì cả.",
        "mk.conCu" to "{n} mật khẩu còn dùng lớp bảo vệ cũ. Nâng cấp để Android cưỡng chế việc mở khoá, chứ không chỉ mình app này.",
        "mk.nangCap" to "Nâng cấp bảo vệ",
        "mk.daNangCap" to "Đã nâng cấp {n} mật khẩu.",
        "mk.matNeuGoKhoa" to "Nếu bạn gỡ khoá màn hình, mật khẩu đã lưu sẽ mất vĩnh viễn.",
        "taiVe.tieuDe" to "Tải tệp này về máy?",
        "taiVe.tuTrang" to "Từ trang",
        "taiVe.co" to "Cỡ",
        "taiVe.chuaBietCo" to "chưa biết",
        "taiVe.tai" to "Tải về",
        "taiVe.thoi" to "Thôi",
        "taiVe.dangTai" to "Đang tải {ten} — xong sẽ nằm trong thư mục Tải về.",
        "taiVe.hong" to "Không bắt đầu tải được.",
        "taiVe.chuaLamDuoc" to "Tệp này do chính trang dựng ra (blob/data), Kestrel Browser chưa lưu được loại đó.",
        "mang.khongAnToan" to "Không an toàn — trang này gửi qua HTTP thường. Ai chung mạng cũng đọc và sửa được. Đừng gõ mật khẩu ở đây.",
        "khoa.moTa" to "Mở khoá để hiện mật khẩu đã lưu.",
        "khoa.truot" to "Chưa xác nhận — mật khẩu vẫn ẩn.",
        "khoa.khongCoKhoa" to "Máy này chưa đặt khoá màn hình, nên không có gì để hỏi trước khi hiện mật khẩu. Ai cầm máy cũng đọc được.",
        "quyen.trong" to "Chưa trang nào được cấp gì.",
        "quyen.giaiThich" to "Chỉ liệt kê thứ bạn ĐÃ CHO. Lần từ chối không được nhớ — nhớ rồi thì lần sau trang im lặng không hỏi, bạn sẽ tưởng trang hỏng.",
        "quyen.thuHoi" to "Thu hồi",
        "quyen.thuHoiHet" to "Thu hồi tất cả",
        "quyen.conHeDieuHanh" to "Thu hồi ở đây là các trang hết dùng được. Quyền mà Android cấp cho Kestrel Browser vẫn còn — muốn tắt hẳn thì vào Cài đặt của Android.",
        "quyen.khong" to "Từ chối",
        "hop.ten" to "Phòng họp", "hop.link" to "Dán link phòng họp", "hop.vao" to "Vào họp",
        "vi.ten" to "Ví Kestrel",
        "anDanh.mo" to "Mở thẻ ẩn danh",
        "anDanh.dong" to "Đóng thẻ ẩn danh",
        "anDanh.tieuDe" to "Thẻ ẩn danh",
        "anDanh.giaiThich" to "Đóng thẻ này là mất hết lịch sử, cookie và mọi quyền đã cấp trong lúc mở. Mật khẩu đã lưu không được gợi ý hay dùng ở đây.",
        "anDanh.thoat" to "Đóng thẻ ẩn danh và mất hết trong đó?",
        "thanh.veTrangChu" to "Trang chủ", "thanh.thoi" to "Thôi",
        "thanh.moTrang" to "Mở {ten}",
        "the.ten" to "Thẻ",
        "the.soThe" to "{n} thẻ đang mở",
        "menu.taiVe" to "Tải về",
        "taiVe.khongMo" to "Không mở được danh sách tải về",
        "lichSu.hoiXoa" to "Xoá toàn bộ lịch sử duyệt web và logo trang?",
        "lichSu.xoaThat" to "Xoá",
        "noi.batDau" to "Nói",
        "noi.dangNghe" to "Đang nghe…",
        "noi.khongCoTrenMay" to "Đã tắt nhập giọng nói: máy này không nhận dạng giọng nói ngay trên máy được",
        "noi.chuaCapQuyen" to "Chưa được cấp quyền micro",
        "noi.khongNghe" to "Không nghe rõ — thử lại nhé",
    )

    /** Keys of each language's table. */
    internal fun khoaEN(): Set<String> = EN.keys
    /**
     * The two key sets let the tables be compared. EN keys minus VI keys are the texts that would
     * show as raw keys in Vietnamese, and the reverse difference is text that English users never
     * see. Each function returns the key view of a read-only map, in declaration order, and counts
     * a repeated key only once. Being internal, both are visible only inside this module.
     */
    internal fun khoaVI(): Set<String> = VI.keys
}
