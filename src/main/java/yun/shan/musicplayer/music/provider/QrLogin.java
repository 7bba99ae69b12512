package yun.shan.musicplayer.music.provider;

/** 一次扫码登录。 */
public interface QrLogin {
    /** 二维码内容。 */
    String qrContent();

    /** 阻塞查询：0 等待扫码，1 已扫码，2 已确认，3 已过期，其它为失败。 */
    int poll();

    /** 确认后调用：保存登录状态。 */
    void finish();
}
