/*
 * JPA entity holding one interface preference as a name and a large text value; the one-argument
 * constructor leaves the value null until it is set.
 */
package ru.ixravik.delta.pped.model.dto;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользовательская настройка интерфейса: имя и значение.
 */
@Data
@NoArgsConstructor
@Entity
public class UserPreference {
  @Id
  @GeneratedValue
  private Long id;
  private String name;
  @Lob
  private String value;

  public UserPreference(String name) {
    this.name = name;
  }
}
