/*
 * Stores themes as PersistentTheme entities keyed by name through the platform entity manager,
 * turning text into UTF-8 bytes on save and back on load. start must run after setEntityManager so
 * that the entity class is registered before any other call. Persist, remove, getTheme and
 * listPersistentThemes are transactional. listThemes reduces the ordered entity list to names.
 */
package com.g1.dcg.graph.theme;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.transaction.annotation.Transactional;

public class ThemePersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void start() {
        entityManager.registerEntity(PersistentTheme.class);
    }

    @Transactional
    public PersistentTheme persist(String themeName, String themeContent) {
        // Encoded as UTF-8 to match the decoding in getTheme; null content throws
        // NullPointerException from getBytes before anything is stored.
        return (PersistentTheme) entityManager.persist(new PersistentTheme(themeName, themeContent.getBytes(StandardCharsets.UTF_8)));
    }

    @Transactional
    public void remove(String themeName) {
        entityManager.remove(PersistentTheme.class, themeName);
    }

    @Transactional
    public String getTheme(String themeName) {
        // Found by name as the key; a theme that does not exist gives null rather than an
        // exception.
        PersistentTheme theme = (PersistentTheme) entityManager.find(PersistentTheme.class, themeName);
        if (theme != null) {
            return new String(theme.themeXML, StandardCharsets.UTF_8);
        }
        return null;
    }

    public Collection<String> listThemes() {
        // Names keep the order set by the query in listPersistentThemes.
        Collection<String> themes = new ArrayList<String>();
        Collection<PersistentTheme> persistentThemes = listPersistentThemes();
        for (PersistentTheme theme : persistentThemes) {
        	themes.add(theme.name);
        }
        return themes;
    }

	@Transactional
    public Collection<PersistentTheme> listPersistentThemes() {
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(PersistentTheme.class);
        // Orders results by the name field, so listings come back in a consistent order between
        // calls.
        select.orderBy("name", true);

        Query<PersistentTheme> query = entityManager.createQuery(select);
        return query.execute().asList();
    }
}
