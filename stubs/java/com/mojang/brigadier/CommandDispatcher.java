// Stand-in for Brigadier's CommandDispatcher: registers literal trees and runs space-separated input against them.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Brigadier's register returns the built node and merges a repeated literal into the
        // existing one; here nothing is returned, both roots are kept, and execute follows the
        // later one.
        roots.add(command);
    }

    /** Walks one node per word (literals tried before arguments) and runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        int cursor = 0;
        for (String word : input.split(" ", -1)) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> c : children) {
                if (c instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(word)) next = c;
            }
            CommandSyntaxException error = null;
            for (int i = 0; next == null && i < children.size(); i++) {
                if (!(children.get(i) instanceof RequiredArgumentBuilder<?, ?> r)) continue;
                try {
                    args.put(r.getName(), r.getType().parse(word));
                    next = children.get(i);
                } catch (CommandSyntaxException e) {
                    if (error == null) error = new CommandSyntaxException(e.getRawMessage(), input, cursor);
                }
            }
            if (next == null) {
                if (error != null) throw error;
                throw new CommandSyntaxException(node == null ? "Unknown command" : "Incorrect argument for command",
                        input, cursor);
            }
            node = next;
            children = node.getArguments();
            cursor += word.length() + 1;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command", input, input.length());
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
