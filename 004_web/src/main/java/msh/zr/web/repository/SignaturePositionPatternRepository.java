/*
 * Spring Data store for signature position patterns, read per kind in ascending sortOrder and
 * cleared per kind in one derived delete.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.SignaturePositionPatternEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SignaturePositionPatternRepository extends JpaRepository<SignaturePositionPatternEntity, String> {

    List<SignaturePositionPatternEntity> findAllByKindOrderBySortOrderAsc(String kind);

    void deleteAllByKind(String kind);

}
