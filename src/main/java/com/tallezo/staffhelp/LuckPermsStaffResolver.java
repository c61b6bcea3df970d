package com.tallezo.staffhelp;

import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;

import org.bukkit.entity.Player;

/**
 * Counts a player as staff when LuckPerms grants staffhelp.staff or puts the player in group staff,
 * directly or inherited: LuckPerms resolves membership of a group as the permission "group.NAME".
 */
final class LuckPermsStaffResolver implements Predicate<Player> {
    private final LuckPerms luckPerms = LuckPermsProvider.get();

    @Override
    public boolean test(Player player) {
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return false;

        CachedPermissionData permissions = user.getCachedData().getPermissionData();
        return permissions.checkPermission("staffhelp.staff").asBoolean()
                || permissions.checkPermission("group.staff").asBoolean();
    }
}
