/*
 * Stores user preferences keyed by name through a repository. Reads return every preference or one
 * by name. Both update methods pass each preference to a single upsert, which loads the preference
 * by name or creates a new one, then sets its value and saves it.
 */
package ru.ixravik.delta.pped.service;

import java.util.List;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.pped.model.dto.UserPreference;
import ru.ixravik.delta.pped.repository.UserPreferencesRepository;

@Service
public class UserPreferencesServiceImpl implements UserPreferencesService {
  private final static Logger log = LoggerFactory.getLogger(UserPreferencesServiceImpl.class);

  @Autowired
  UserPreferencesRepository userPreferencesRepository;

  @Override
  public List<UserPreference> getPreferenceList() {
    return userPreferencesRepository.findAll();
  }

  @Override
  public UserPreference getPreference(String name) {
    // Returns null, not an empty Optional, when no preference has this name.
    return userPreferencesRepository.findByName(name).orElse(null);
  }

  @Override
  @Transactional
  public UserPreference updatePreference(UserPreference preference) {
    return saveOrUpdatePreference(preference);
  }

  @Override
  @Transactional
  public void updatePreferenceList(List<UserPreference> list) {
    for (UserPreference preference: list) {
      saveOrUpdatePreference(preference);
    }
  }

  private UserPreference saveOrUpdatePreference(UserPreference preference) {
    return saveOrUpdatePreference(preference.getName(), preference.getValue());
  }

  @Transactional
  private UserPreference saveOrUpdatePreference(String name, String value) {
    // An existing preference keeps its identity and only its value changes, while an unknown name
    // creates a new one; if a name appears twice in a list, the last value is the one kept.
    UserPreference preference = userPreferencesRepository.findByName(name).orElse(new UserPreference(name));
    preference.setValue(value);
    return userPreferencesRepository.save(preference);
  }
}
