/*
 * Enum singleton holding the current LoginModel for the whole process; null until setLoginModel is
 * called.
 */
package com.bravidor.common;

import com.bravidor.model.LoginModel;

public enum LoginSession {
    INSTANCE;

    LoginModel loginModel;

    public LoginModel getLoginModel() {
        return loginModel;
    }

    public void setLoginModel(LoginModel loginModel) {
        this.loginModel = loginModel;
    }
}
