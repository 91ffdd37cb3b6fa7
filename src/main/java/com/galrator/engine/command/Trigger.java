/*
 * Parses a Trigger element: keeps its action attribute, creates a command for each recognised
 * child tag and keeps those that parse, in the order read. onTrigger runs the kept commands in
 * that order; the boolean form can leave out the intent commands, and getIntentCommand hands the
 * first of them to a caller that starts it itself.
 */
package com.galrator.engine.command;

import com.galrator.engine.sdk.EngineUtil;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * The commands run on one action ("down", "up", "click", "double", …), in document order.
 */
public class Trigger {
    public static final String TAG = "Trigger";

    /**
     * Null when the element has no action attribute.
     */
    public String mAction;
    private EngineUtil mEngineUtil;
    private ArrayList<Command> mCommands;

    public Trigger(EngineUtil engineUtil) {
        mEngineUtil = engineUtil;
        mCommands = new ArrayList<Command>();
    }

    public boolean parseElement(XmlPullParser parser, String elementName) {
        try {
            mAction = parser.getAttributeValue(null, "action");
            int eventType = parser.next();
            while (true) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // A tag that matches no branch leaves command null and is passed over, but the
                    // loop still reads into its children, so command tags nested inside it are
                    // picked up too.
                    Command command = null;
                    if (tag.equals(Command.TAG)) {
                        command = new Command(mEngineUtil);
                    } else if (tag.equals(VariableCommand.TAG)) {
                        command = new VariableCommand(mEngineUtil);
                    } else if (tag.equals(ExternCommand.TAG)) {
                        command = new ExternCommand(mEngineUtil);
                    } else if (tag.equals(SoundCommand.TAG)) {
                        command = new SoundCommand(mEngineUtil);
                    } else if (tag.equals(VideoCommand.TAG)) {
                        command = new VideoCommand(mEngineUtil);
                    } else if (tag.equals(IntentCommand.TAG)) {
                        command = new IntentCommand(mEngineUtil);
                    }
                    // A command that fails to parse is dropped.
                    if (command != null && command.parseElement(parser, tag)) {
                        mCommands.add(command);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the end tag named elementName ends the parse; the commands' own end
                    // tags fall through, and a nested element with the same name would end it
                    // early.
                    if (parser.getName().equals(elementName)) {
                        return true;
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        }
        // Parser errors, and exceptions thrown by a command's own parseElement, land here and fail
        // the whole trigger.
        return false;
    }

    public void onTrigger() {
        onTrigger(true);
    }

    /** With intents false, the IntentCommands are left out: the caller starts the intent itself. */
    public void onTrigger(boolean intents) {
        for (Command command : mCommands) {
            // Example: with intents false, a list of VariableCommand then IntentCommand runs only
            // the VariableCommand.
            if (intents || !(command instanceof IntentCommand)) {
                command.runCommand();
            }
        }
    }

    /**
     * Null when there is none; with several, only the first in document order is returned.
     */
    public IntentCommand getIntentCommand() {
        for (Command command : mCommands) {
            if (command instanceof IntentCommand) {
                return (IntentCommand) command;
            }
        }
        return null;
    }
}
