// Stand-in for Brigadier's CommandSyntaxException: input the command tree does not accept.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
