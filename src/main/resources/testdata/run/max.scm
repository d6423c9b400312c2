(define (max a b) (if (> a b) a b))
(max 3 9)
(max 9 3)
(max -1 -2)
