package com.belsano.helper;

/**
 * Kinds of role event; NB.submitServerAndRole sends the constant's name(), such as "ENTER_GAME",
 * as the "type" parameter.
 */
public enum NBServerRoleSubmitTypes {
    CREATE_ROLE, ENTER_GAME, ROLE_LEVELUP
}
