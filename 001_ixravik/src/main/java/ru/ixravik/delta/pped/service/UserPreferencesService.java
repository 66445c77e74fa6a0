/*
 * Declares reading user preferences, either all of them or one by name, and updating a single
 * preference or a list.
 */
package ru.ixravik.delta.pped.service;

import java.util.List;

import ru.ixravik.delta.pped.model.dto.UserPreference;

public interface UserPreferencesService {
    public List<UserPreference> getPreferenceList();
    public UserPreference getPreference(String name);
    public UserPreference updatePreference(UserPreference preference);
    public void updatePreferenceList(List<UserPreference> userPreferences);
}
