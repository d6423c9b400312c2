(define x 10)
(define (double y) (* 2 y))
