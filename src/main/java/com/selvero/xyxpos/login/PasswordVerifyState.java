/*
 * Four constants whose ordinal() follows declaration order, from Idle 0 through Locked 3.
 */
package com.selvero.xyxpos.login;

/**
 * 登录密码校验的展示态集中定义。
 */
public enum PasswordVerifyState {
    Idle,
    Success,
    Error,
    Locked
}
