package com.tallezo.staffhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the plug-in through the stand-in server, which loads it from plugin.yml, as players do. */
class StaffHelpPluginTest {
    private final List<String> printed = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        Bukkit.start(false, printed::add);
        // These positions matter: claimantBringsThePlayer expects Alex moved to Mod's 10 64 10,
        // and claimantTeleportsToThePlayer expects Eve moved to Alex's 0 70 0.
        run("join Mod 10 64 10", "tag Mod add staff", "join Alex 0 70 0");
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) Bukkit.run(line);
    }

    /** The command of the last button with this label that the player received. */
    private String button(String player, String label) {
        // The label is quoted so its brackets match literally, and the group takes the command
        // shown in the following <>. For example, "to Mod: ... [CLAIM] </staffhelp claim X>" gives
        // "/staffhelp claim X".
        Pattern pattern = Pattern.compile("^to " + player + ": .*" + Pattern.quote(label) + " <([^>]+)>");
        String command = null;
        for (String line : printed) {
            Matcher button = pattern.matcher(line);
            // Later matches overwrite earlier ones, so the newest button wins; with no match the
            // result stays null.
            if (button.find()) command = button.group(1);
        }
        return command;
    }

    private void click(String player, String label) throws Exception {
        // The button's command keeps its leading slash, which Bukkit.run's command case strips
        // before dispatching.
        run("command " + player + " " + button(player, label));
    }

    /** How many printed lines contain the text. */
    private long count(String text) {
        return printed.stream().filter(line -> line.contains(text)).count();
    }

    private void assertPrinted(String text) {
        // The supplier builds the message, with every printed line, only when the assertion fails.
        assertTrue(count(text) > 0, () -> "'" + text + "' not in " + printed);
    }

    @Test
    void enablesFromPluginYmlAndDisablingDropsCalls() throws Exception {
        assertPrinted("[INFO] StaffHelp is enabled.");
        // Without LuckPerms, no line mentions it, so the plug-in printed no LuckPerms notice.
        assertEquals(0, count("LuckPerms"));
        // reload disables and enables a new instance, so the claim button sent earlier names a
        // call the new instance does not hold.
        run("chat Alex !help", "reload");
        click("Mod", "[CLAIM]");
        assertPrinted("to Mod: That request is no longer active or the player left.");
    }

    @Test
    void callReachesStaffOnceAndOtherChatStaysPublic() throws Exception {
        // Bukkit.run trims the line and splits it at most three ways, so the first message arrives
        // as " !HELP" with a leading space. It must still count as a call. "!mod" then finds that
        // call pending, and "!help me" is ordinary chat.
        run("chat Alex  !HELP ", "chat Alex !mod", "chat Alex !help me");
        assertEquals(0, count("<Alex> !HELP"));
        assertPrinted("STAFF CALL: Your request is in and awaiting a staff claim.");
        assertPrinted("to Mod: [STAFF CALL] Alex is requesting staff. [CLAIM] </staffhelp claim ");
        assertPrinted("STAFF CALL: Your request is already awaiting a staff claim.");
        assertPrinted("<Alex> !help me");
        // With Mod untagged no one online is staff, so Mod's own call gets the no-staff notice.
        run("tag Mod remove staff", "chat Mod !staff");
        assertPrinted("to Mod: No staff members are currently online, but your call remains active.");
    }

    @Test
    void cancelRemovesTheCall() throws Exception {
        run("chat Alex !help", "chat Alex !cancelreq");
        assertPrinted("STAFF CALL: Your request has been cancelled.");
        assertPrinted("to Mod: [STAFF CALL] Alex cancelled their staff request.");
        // A second cancel finds no call left.
        run("chat Alex !cancelreq");
        assertPrinted("to Alex: You do not have an active staff call to cancel.");
    }

    @Test
    void claimTellsPlayerClaimantAndOtherStaff() throws Exception {
        run("join Eve", "tag Eve add staff", "chat Alex !help");
        click("Mod", "[CLAIM]");
        assertPrinted("STAFF CALL: Mod claimed your request and will be on their way shortly.");
        assertPrinted("to Mod: [STAFFHELP] Claimed Alex. [TP TO PLAYER] </staffhelp tpto ");
        assertPrinted("[TP PLAYER HERE] </staffhelp tphere ");
        assertPrinted("to Eve: [STAFF CALL] Mod claimed Alex's request.");
        click("Eve", "[CLAIM]");
        assertPrinted("to Eve: That call has already been claimed by Mod.");
        // Once Mod is offline, the refusal no longer names the claimant.
        run("quit Mod");
        click("Eve", "[CLAIM]");
        assertPrinted("to Eve: That call has already been claimed by another staff member.");
        run("chat Alex !help");
        // Alex's new call reaches Eve again although Mod's claim stood, so two notices.
        assertEquals(2, count("to Eve: [STAFF CALL] Alex is requesting staff."));
        run("quit Alex");
        click("Eve", "[CLAIM]");
        assertPrinted("to Eve: That request is no longer active or the player left.");
    }

    @Test
    void claimantTeleportsToThePlayer() throws Exception {
        run("join Eve", "tag Eve add staff", "chat Alex !help");
        // A tpto command for a call nobody has claimed yet.
        run("command Eve " + button("Eve", "[CLAIM]").replace("claim", "tpto"));
        assertPrinted("to Eve: You have not claimed that active request.");
        click("Eve", "[CLAIM]");
        // Mod presses Eve's button, but only the claimant may use it.
        run("command Mod " + button("Eve", "[TP TO PLAYER]"));
        assertPrinted("to Mod: You have not claimed that active request.");
        click("Eve", "[TP TO PLAYER]");
        assertPrinted("Eve moves to Location[x=0.0, y=70.0, z=0.0]");
        assertPrinted("to Eve: Teleporting to Alex.");
        run("quit Alex");
        click("Eve", "[TP TO PLAYER]");
        assertPrinted("to Eve: That player is no longer online.");
        click("Eve", "[TP TO PLAYER]");
        // After reporting Alex offline, the claim no longer holds for Eve.
        assertEquals(2, count("to Eve: You have not claimed that active request."));
    }

    @Test
    void claimantBringsThePlayer() throws Exception {
        run("chat Alex !help");
        click("Mod", "[CLAIM]");
        click("Mod", "[TP PLAYER HERE]");
        assertPrinted("Alex moves to Location[x=10.0, y=64.0, z=10.0]");
        assertPrinted("to Mod: Teleporting Alex to you.");
        assertPrinted("to Alex: You are being teleported to Mod.");
    }

    @Test
    void commandGuards() throws Exception {
        run("console staffhelp claim x", "command Alex /staffhelp claim x", "command Mod /staffhelp claim",
                "command Mod /staffhelp claim x", "command Mod /staffhelp fly " + java.util.UUID.randomUUID());
        assertPrinted("to console: This command can only be used by a player.");
        assertPrinted("to Alex: You must have the scoreboard tag 'staff' to use this.");
        assertPrinted("to Mod: Use the buttons in the StaffHelp message.");
        assertPrinted("to Mod: That help request is invalid.");
        assertPrinted("to Mod: Unknown StaffHelp action.");
    }

    @Test
    void staffComingOnDutyGetPendingCallsOncePerDutyPeriod() throws Exception {
        // Mod was staff before this call, so no pending summary goes out.
        run("reload", "chat Alex !help", "wait 1");
        assertEquals(0, count("pending staff request"));
        // Eve calls and quits before Sam is tagged, so only Alex's and Bob's calls are pending.
        // The extra waits give the scheduled tasks time to run.
        run("join Bob", "chat Bob !help", "join Eve", "chat Eve !help", "quit Eve", "join Sam", "wait 1", "tag Sam add staff", "wait 1", "wait 1");
        assertPrinted("to Sam: [STAFF CALL] Bob is requesting staff.");
        assertEquals(0, count("to Sam: [STAFF CALL] Eve"));
        assertEquals(1, count("to Sam: You received 2 pending staff requests."));
        // Leaving and rejoining duty starts a new period, which repeats the summary.
        run("tag Sam remove staff", "wait 1", "tag Sam add staff", "wait 1");
        assertEquals(2, count("to Sam: You received 2 pending staff requests."));
    }

    @Test
    void staffByPermission() throws Exception {
        // The permission node alone makes Pat staff, without the tag.
        run("join Pat", "permission Pat staffhelp.staff", "chat Alex !help");
        click("Pat", "[CLAIM]");
        assertPrinted("to Pat: [STAFFHELP] Claimed Alex.");
    }

    @Test
    void staffByLuckPermsGroupOrPermission() throws Exception {
        // Restarting clears the online players, so Mod and Alex from start are gone and Alex
        // rejoins.
        Bukkit.start(true, printed::add);
        run("join Gus", "join Pam", "join Ned", "join Alex", "lp user Gus parent add staff",
                "lp user Pam permission set staffhelp.staff", "lp user Ned parent add builder", "chat Alex !help");
        assertPrinted("[INFO] LuckPerms support enabled (permission: staffhelp.staff; group: staff). ");
        assertPrinted("to Pam: [STAFF CALL] Alex is requesting staff.");
        // A group other than staff, or no node at all, does not make a player staff.
        assertEquals(0, count("to Ned: [STAFF CALL]") + count("to Alex: [STAFF CALL]"));
        click("Gus", "[CLAIM]");
        assertPrinted("to Gus: [STAFFHELP] Claimed Alex.");
    }
}
