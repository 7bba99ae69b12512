package yun.shan.musicplayer.music.provider;

/** 提供商可选能力。 */
public enum Capability { USER_PLAYLISTS }
