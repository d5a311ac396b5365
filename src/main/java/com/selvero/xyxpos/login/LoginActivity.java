/*
 * Abstract activity that extends BaseActivity and adds no members of its own.
 */
package com.selvero.xyxpos.login;

import com.selvero.xyxpos.core.base.BaseActivity;

public abstract class LoginActivity extends BaseActivity {
}
